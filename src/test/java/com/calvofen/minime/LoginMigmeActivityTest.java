/*
 * Drives the migme sign-in form opened with the login action. A right password must store the
 * migme user id and name, and an access token that the local OAuth server maps back to the same
 * id, then start the profile screen. Empty fields and a wrong password must each show their own
 * toast and store nothing.
 */
package com.calvofen.minime;

import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with migme name and password (action 0, from the start screen). */
public class LoginMigmeActivityTest extends AppTestCase {

    @Test
    public void rightPasswordStoresTheSignInAndOpensProfile() {
        LoginMigmeActivity form = open();
        type(form, "alice", "alice123");
        click(form, R.id.login_button);
        waitFor(form::isFinishing);

        assertEquals("1001", app.getMigmeUserID());
        assertEquals("alice", app.getMigmeUserName());
        // The token is checked through the server rather than by value, since it is issued at
        // sign-in.
        assertEquals("1001", servers.migmeOAuth().userIdFor(app.getMigmeAccessToken()));
        assertEquals(ProfileActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreToldAndStoreNothing() {
        app.setMigmeUserName("alice");
        LoginMigmeActivity form = open();
        // A stored user name fills the name field when the form opens.
        assertEquals("alice", ((EditText) form.findViewById(R.id.userName)).getText().toString());

        // The name is checked before the password: with both empty the name message shows, and
        // only once a name is typed does the password message show.
        type(form, "", "");
        click(form, R.id.login_button);
        assertEquals(form.getString(R.string.sign_in_migme_enter_user_name), ShadowToast.getTextOfLatestToast());
        type(form, "alice", "");
        click(form, R.id.login_button);
        assertEquals(form.getString(R.string.sign_in_migme_enter_password), ShadowToast.getTextOfLatestToast());

        type(form, "alice", "wrong");
        click(form, R.id.login_button);
        final String incorrect = form.getString(R.string.sign_in_migme_incorrect);
        // The wrong-password toast comes only after the server answers, so the test waits for it.
        waitFor(() -> incorrect.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.getMigmeAccessToken());
        assertNull(app.getMigmeUserID());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * Starts the form with the action extra set to login, as the start screen does.
     */
    private LoginMigmeActivity open() {
        Bundle extras = new Bundle();
        extras.putInt(LoginMigmeActivity.ACTION_KEY, LoginMigmeActivity.login);
        return start(LoginMigmeActivity.class, extras);
    }

    private static void type(LoginMigmeActivity form, String name, String password) {
        ((EditText) form.findViewById(R.id.userName)).setText(name);
        ((EditText) form.findViewById(R.id.userPassword)).setText(password);
    }
}
