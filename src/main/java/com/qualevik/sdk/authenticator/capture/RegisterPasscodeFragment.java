/*
 * Collects a new passcode twice and registers it: createView wires the pin and confirmation
 * fields, applies the restrictions manager's limits to both, and a released Enter key in the
 * confirmation field calls enroll(). enroll() locks both fields, validates the first entry, checks
 * it against the confirmation, and on success hands it to registerPasscode; each failure, and a
 * later server failure, clears and re-enables the fields through reset().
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

public class RegisterPasscodeFragment extends PasscodeFragment {

    private EditText pinField;
    private EditText confirmField;

    @Override
    protected ViewGroup createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.daon_register_passcode, container, false);

        if( result != null ) {
            pinField = (EditText)result.findViewById(R.id.pin);
            confirmField = (EditText)result.findViewById(R.id.confirm);
            // Reacts only to ENTER on key-up, so one press enrolls once; returns false so the
            // event still reaches the field.
            confirmField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if( keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP ) {
                        enroll();
                    }
                    return false;
                }
            });

            getPasscodeRestrictionsManager().setPasscodeEditTextRestrictions(pinField);
            getPasscodeRestrictionsManager().setPasscodeEditTextRestrictions(confirmField);
        }

        return (ViewGroup)result;
    }

    @Override
    protected void start() {
        if( pinField != null ) {
            pinField.requestFocus();
            // Unmanaged fragments show the keypad after a 100 ms delay posted on a new Handler;
            // managed ones show it at once.
            if (!isManaged()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Keypad.show(getActivity(), pinField);
                    }
                }, 100);
            } else {
                Keypad.show(getActivity(), pinField);
            }
        }
    }

    @Override
    protected void onVisible(boolean visible) {
        if( pinField != null ) {
            if( visible == false ) {
                Keypad.hide(getActivity(), pinField);
            }
        }
    }

    protected void reset() {
        // Does nothing before the view exists; otherwise both fields are emptied, re-enabled and
        // focus returns to the first.
        if( pinField != null && confirmField != null ) {
            pinField.setEnabled(true);
            pinField.setText("");
            confirmField.setEnabled(true);
            confirmField.setText("");
            pinField.requestFocus();
        }
    }

    protected void enroll() {

        if( pinField != null && confirmField != null ) {
            // Fields are locked while the entry is checked; on success they stay locked until a
            // server failure calls reset().
            pinField.setEnabled(false);
            confirmField.setEnabled(false);

            String pin = pinField.getText().toString();
            String confirm = confirmField.getText().toString();

            // Restrictions are checked before the match, so a too-short pin typed twice reports
            // the restriction message, not a mismatch.
            IPasscodeRestrictionsManager.PasscodeValidationError validationError = getPasscodeRestrictionsManager().validatePasscode(pin);

            if( validationError != null ) {
                showMessage(validationError.getMessage(), false);
            }
            else if( !pin.equals(confirm) ) {
                showMessage(getString(R.string.passcode_mismatch), false);
            }
            else {
                showMessage(R.string.passcode_enroll, false);
                registerPasscode(pin);
                return;
            }

            reset();
        }
    }

    @Override
    protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
        super.onServerAuthenticationFailed(errorCode, errorMessage);
        // After a server rejection both fields are cleared so the user can enter a new passcode.
        reset();
    }
}
