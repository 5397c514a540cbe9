/*
 * Shows a pattern grid for authentication and checks the drawn pattern against the enrolled one.
 * onCreateView builds a PatternCollect and its parameters from the extensions. start runs the
 * collect view in AUTHENTICATE mode, with this fragment as both the pattern manager and the result
 * receiver. PatternCollect calls validate on a drawn pattern and then reports the outcome to
 * onPatternCollectResult. That method either completes the capture and registers keys, or counts a
 * failure toward a lock.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.pattern.IPasscodeManager;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.lambdaworks.crypto.SCrypt;

import java.util.Arrays;

public class AuthenticatePatternFragment extends CaptureFragment implements IPasscodeManager, PatternCollect.PatternCollectResultReceiver {

	private PatternCollect patternCollect;
	private PatternParameters parameters = new PatternParameters();
	private Delay fragmentFinishDelay = Delay.DEFAULT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The collect view must exist before createView runs, because createView adds it to the
		// layout.
		patternCollect = new PatternCollect(getContext(), null);

		final Bundle properties = getExtensions();

		parameters = new PatternParameters(properties);

		ViewGroup root = createView(inflater, container, savedInstanceState);

		patternCollect.setParameters(parameters);

		return root;
	}

	protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.daon_authenticate_pattern, container, false);

		ViewGroup parent = (ViewGroup)layout.findViewById(R.id.layout);

		if (parent != null) {
			parent.addView(patternCollect);
		}

		return layout;
	}

	protected PatternCollect getPatternCollect(){
		return patternCollect;
	}

	protected PatternParameters getParameters() {
		return parameters;
	}

	protected void start() {
		patternCollect.startCapture(PatternCollect.Mode.AUTHENTICATE, this, parameters, this);
	}

	//Result from PatternCollect processing our verify mode
	@Override
	public void onPatternCollectResult(PatternCollect.PatternCollectResult result) {

		if (result.getMode() == PatternCollect.Mode.AUTHENTICATE) {
			switch (result.getStatus()) {

				case VERIFIED:
					// The cleared key matches getCounterStorageId, so a successful check resets
					// the failures counted toward a lock.
					SharedPreference.remove(getContext(), "PREFS_DAON_PatternCounter");

					completeCaptureAndRegisterKeys(R.string.pattern_verify_complete, R.string.pattern_verify_failed, getFragmentFinishDelay());
					break;
				case CANCELLED:
					showMessage(R.string.pattern_verify_user_cancelled, false);
					break;
				case NOT_VERIFIED: {

					showMessage(R.string.pattern_verify_failed, false);

					Bundle extras = new Bundle();
					// The error code passed on is the ordinal of the NOT_VERIFIED status in its
					// enum.
					extras.putInt("errorCode", result.getStatus().ordinal());

					incrementFailuresAndCheckForLock(extras, getFragmentFinishDelay());
				}
				break;
				default:
					break;
			}
		}
	}

	//Store method used by pattern collect
	@Override
	public void store(String pattern) {
		// Authentication mode never stores a pattern, so any store call throws.
		throw new RuntimeException("This pattern cannot be stored during authentication");
	}

	//Validate method used by pattern collect
	@Override
	public boolean validate(String pattern) {
		return validatePattern(pattern);
	}

	private boolean validatePattern(String pattern) {

		try {
			// A stored plain pattern is compared directly first. The hashed entry is tried only
			// when the plain one is absent or differs.
			String valid = StorageUtils.getEnrolmentStorage(getContext(),getAuthenticatorID()).read("daon.pattern");
			if (valid != null && valid.equals(pattern)) {
				return true;
			} else {

				//Check new pattern
				String v = StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorID()).read("daon.pattern2");
				if (v != null) {
					// The decoded entry holds a 64-byte salt followed by a 32-byte scrypt hash, in
					// bytes 0 to 63 and 64 to 95. A shorter entry makes arraycopy throw; the
					// exception is shown as a message and the method returns false.
					byte[] bytes = Base64.decode(v, Base64.DEFAULT);

					byte[] salt = new byte[64];
					byte[] cipherText = new byte[32];

					System.arraycopy(bytes,0,salt,0, 64);
					System.arraycopy(bytes,64,cipherText,0, 32);

					// scrypt runs with N 64, r 4, p 1 and a 32-byte output, so the result can be
					// compared with the stored hash by Arrays.equals.
					byte[] hashed = SCrypt.scrypt(pattern.getBytes(),salt,64,4,1,32);
					return Arrays.equals(cipherText,hashed);

				}
			}
		} catch (Exception e) {
			showMessage(String.format(getResources().getString(R.string.pattern_validate_exception), e.getLocalizedMessage()), false);
		}

		return false;
	}

	@Override
	protected void onAttempt(int remaining, boolean failure) {
		if (failure) {
			showMessage(R.string.pattern_verify_warning, false);
		}
	}

	public Delay getFragmentFinishDelay() {
		return fragmentFinishDelay;
	}

	public void setFragmentFinishDelay(Delay fragmentFinishDelay) {
		this.fragmentFinishDelay = fragmentFinishDelay;
	}

	@Override
	protected String getCounterStorageId() {
		return "PREFS_DAON_PatternCounter";
	}
}
