/*
 * Drives the CalvoFen sign-in form through its email and password fields and its button. A good
 * pair must store an auth token in the app and finish with RESULT_OK. A malformed email must be
 * flagged on the field before any dialog shows, and a wrong password must leave a toast, no token
 * and the form still open.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in to CalvoFen, the first step of sharing there. */
public class LoginCalvofenActivityTest extends AppTestCase {

    @Test
    public void rightCredentialsKeepTheTokenAndAnswerOk() {
        LoginCalvofenActivity form = start(LoginCalvofenActivity.class);
        type(form, "alice@example.com", "secret1");
        click(form, R.id.login_button);
        // The sign-in finishes asynchronously, so the checks wait until the form is finishing.
        waitFor(form::isFinishing);

        assertNotNull(app.getAuthToken());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void badEmailIsMarkedAndWrongPasswordIsToldWithoutToken() {
        LoginCalvofenActivity form = start(LoginCalvofenActivity.class);
        // An address with no dot after the at sign fails the form's own check.
        EditText email = type(form, "alice@example", "secret1");
        click(form, R.id.login_button);
        assertEquals(form.getString(R.string.sign_in_invalid_email), String.valueOf(email.getError()));
        // No dialog has appeared, so the bad email is caught before anything is shown as in
        // progress.
        assertNull(ShadowDialog.getLatestDialog());

        type(form, "alice@example.com", "wrong");
        click(form, R.id.login_button);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's answer follows the prefix, so only the start of the toast is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.error) + ": "));
        assertNull(app.getAuthToken());
        assertFalse(form.isFinishing());
    }

    /**
     * Returns the email field so the caller can read the error set on it.
     */
    private static EditText type(LoginCalvofenActivity form, String email, String password) {
        EditText field = (EditText) form.findViewById(R.id.userEmail);
        field.setText(email);
        ((EditText) form.findViewById(R.id.userPassword)).setText(password);
        return field;
    }
}
