package com.calvofen.minime.helper;

import android.util.Patterns;
import android.widget.EditText;

import com.calvofen.minime.R;

public class LBValidator {

    /**
     * False for an empty or malformed address; the error is then shown on the field.
     */
    public static boolean ValidateEmail(EditText editText) {
        String email = editText.getText().toString().trim();
        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            editText.setError(editText.getContext().getString(R.string.sign_in_invalid_email));
            return false;
        }
        return true;
    }
}
