/*
 * Collects a passcode in an EditText and checks it through the parent's authenticatePasscode. When
 * the field is created, the restrictions manager restricts it. On start the field gets focus and
 * the keypad is shown. The field is disabled while a check runs and is re-enabled with its text
 * cleared after a local mismatch or a server failure.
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

public class AuthenticatePasscodeFragment extends PasscodeFragment {

	private EditText passcodeEditText;

	@Override
	protected ViewGroup createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.daon_authenticate_passcode, container, false);

		if (layout != null) {
			passcodeEditText = (EditText) layout.findViewById(R.id.pin);

			passcodeEditText.setOnKeyListener(new View.OnKeyListener() {
				/** this is called when a key is pressed. */
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Only the release of the Enter key starts a check. Returning false lets the
					// key event continue to the field's default handling.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()== KeyEvent.ACTION_UP) {
						authenticate();
					}

					return false;
				}
			});

			//Apply the passcode restrictions to the input field
			getPasscodeRestrictionsManager().setPasscodeEditTextRestrictions(passcodeEditText);

		}

		return layout;
	}

	public void start() {
		if (passcodeEditText != null) {
			passcodeEditText.requestFocus();

			//show keypad
			if (!isManaged()) {
				// Outside managed mode, the keypad is shown from a Handler 100 ms later rather
				// than at once.
				Handler h = new Handler();

				Runnable r = new Runnable() {
					public void run() {
						Keypad.show(getActivity(), passcodeEditText);
					}
				};

				h.postDelayed(r, 100);
			}
			else {
				Keypad.show(getActivity(), passcodeEditText);
			}
		}
	}

	protected void onVisible(boolean shown) {
		if (passcodeEditText != null && !shown) {
			Keypad.hide(getActivity(), passcodeEditText);
		}
	}

	protected void reset() {
		if (passcodeEditText != null) {
			passcodeEditText.setEnabled(true);
			passcodeEditText.setText("");
		}
	}

	protected void authenticate() {
		if (passcodeEditText != null) {
			// The field stays disabled for any result not handled below. Only empty or mismatched
			// entries re-enable it here; server failures re-enable it in
			// onServerAuthenticationFailed.
			passcodeEditText.setEnabled(false);
		  	String entered = passcodeEditText.getText().toString();

			switch(authenticatePasscode(entered)) {
				case EMPTY_PASSCODE: {
					showMessage(getString(R.string.passcode_empty), false);
					reset();
					break;
				}
				case MATCH_FAILED:
				case NO_MATCH: {
					showMessage(R.string.passcode_verify_failed, false);
					reset();
					break;
				}
			}
		}
	}

	@Override
	protected void onAttempt(int remaining, boolean failure) {
		// Only a failed attempt shows the warning; the remaining count is not displayed.
		if (failure) {
			showMessage(R.string.passcode_verify_warning, false);
		}
	}

	@Override
	protected void onServerAuthenticationFailed(int errorCode, String errorMessage) {
		super.onServerAuthenticationFailed(errorCode,errorMessage);

		if (passcodeEditText != null) {
			passcodeEditText.setEnabled(true);
			passcodeEditText.setText("");
			passcodeEditText.requestFocus();
		}
	}
}
