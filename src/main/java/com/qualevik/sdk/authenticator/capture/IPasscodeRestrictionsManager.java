package com.qualevik.sdk.authenticator.capture;

import android.widget.EditText;

/**
 * Rules for a passcode: the input they allow and the check of a passcode entered.
 */
public interface IPasscodeRestrictionsManager {

    class PasscodeValidationError {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    void setPasscodeEditTextRestrictions(EditText passcodeInput);

    /**
     * @return the error, or null if the passcode is acceptable
     */
    PasscodeValidationError validatePasscode(String passcode);
}
