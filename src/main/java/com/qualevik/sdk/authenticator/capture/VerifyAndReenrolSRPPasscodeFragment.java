/*
 * Screen where the user enters the current passcode, a new passcode and a confirmation. createView
 * applies the restrictions from the SRPPasscodeRestrictionsManager installed by readExtensions to
 * all three fields, so that manager must already be in place. Pressing Enter on the confirmation
 * field runs verifyAndReenroll, which checks the new passcode against policy and the confirmation,
 * then sends both passcodes to verifyAndReenrolPasscode. A local failure clears only the
 * new-passcode fields, while a server failure clears all three through reset.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.util.Keypad;

public class VerifyAndReenrolSRPPasscodeFragment extends PasscodeFragment {
    private EditText verifyPinField;
    private EditText reenrolPinField;
    private EditText confirmPinField;

    @Override
    protected View createView(LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.daon_verify_and_reenrol_passcode, container, false);
        if (view != null) {
            verifyPinField = (EditText) view.findViewById(R.id.verifyPin);
            reenrolPinField = (EditText) view.findViewById(R.id.reenrolPin);
            confirmPinField = (EditText) view.findViewById(R.id.confirm);
            // Fires on key release only, and returns false so the event still reaches the field's
            // default handling.
            confirmPinField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {
                        verifyAndReenroll();
                    }
                    return false;
                }
            });

            getPasscodeRestrictionsManager().setPasscodeEditTextRestrictions(verifyPinField);
            getPasscodeRestrictionsManager().setPasscodeEditTextRestrictions(reenrolPinField);
            getPasscodeRestrictionsManager().setPasscodeEditTextRestrictions(confirmPinField);
        }
        return view;
    }

    @Override
    protected void readExtensions() {
        setPasscodeRestrictionsManager(new SRPPasscodeRestrictionsManager(this));
    }

    @Override
    protected void start() {
        // The fields are null when inflation produced no view, and then nothing is focused.
        if (verifyPinField != null) {
            verifyPinField.requestFocus();
            // A managed fragment shows the keypad at once; otherwise it is posted through a
            // Handler bound to the current thread's looper.
            if (!isManaged()) {

                /*
                    Show the keypad after a short delay.
                */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Keypad.show(getActivity(), verifyPinField);
                    }
                }, 100);
            } else {
                Keypad.show(getActivity(), verifyPinField);
            }
        }
    }

    @Override
    protected void onVisible(boolean visible) {
        // Only hides the keypad; showing it again is left to start.
        if ((verifyPinField != null) && !visible) {
            Keypad.hide(getActivity(), verifyPinField);
        }
    }

    /**
     * Re-enables and clears all three fields and returns focus to the current passcode, used after
     * a server rejection.
     */
    protected void reset() {
        if ((verifyPinField != null) && (reenrolPinField != null) && (confirmPinField != null)) {
            verifyPinField.setEnabled(true);
            verifyPinField.setText("");
            reenrolPinField.setEnabled(true);
            reenrolPinField.setText("");
            confirmPinField.setEnabled(true);
            confirmPinField.setText("");
            verifyPinField.requestFocus();
        }
    }

    /**
     * Leaves the current-passcode field as verifyAndReenroll left it, disabled and still holding
     * its text, and focuses the new passcode.
     */
    protected void resetNewPasscode() {
        if ((reenrolPinField != null) && (confirmPinField != null)) {
            reenrolPinField.setEnabled(true);
            reenrolPinField.setText("");
            confirmPinField.setEnabled(true);
            confirmPinField.setText("");
            reenrolPinField.requestFocus();
        }
    }

    protected void verifyAndReenroll() {
        if ((verifyPinField != null) && (reenrolPinField != null) && (confirmPinField != null)) {

            // Disabling the fields stops their values from changing while they are checked and
            // sent. Only reset or resetNewPasscode enables them again.
            verifyPinField.setEnabled(false);
            reenrolPinField.setEnabled(false);
            confirmPinField.setEnabled(false);

            String verifyPin = verifyPinField.getText().toString();
            String reenrolPin = reenrolPinField.getText().toString();
            String confirm = confirmPinField.getText().toString();
            // Only the new passcode is checked against the policy; the current one is sent as
            // typed.
            IPasscodeRestrictionsManager.PasscodeValidationError error = getPasscodeRestrictionsManager().validatePasscode(reenrolPin);
            if (error != null) {
                showMessage(error.getMessage(), false);
            } else {
                if (reenrolPin.equals(confirm)) {
                    showMessage(R.string.passcode_enroll, false);
                    // Returning here skips resetNewPasscode, so the fields stay disabled until the
                    // server answers; a failure then reaches reset through
                    // onServerAuthenticationFailed.
                    verifyAndReenrolPasscode(verifyPin, reenrolPin);
                    return;
                } else {
                    showMessage(getString(R.string.passcode_mismatch), false);
                }
            }
            resetNewPasscode();
        }
    }

    @Override
    protected void onServerAuthenticationFailed(int failureCode, String failureReason) {
        super.onServerAuthenticationFailed(failureCode, failureReason);
        reset();
    }
}
