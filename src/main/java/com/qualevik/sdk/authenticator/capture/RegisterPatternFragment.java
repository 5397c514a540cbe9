/*
 * Enrolls a drawn pattern: onCreateView builds a PatternCollect view configured by
 * PatternParameters taken from the extensions, and start() launches it in ENROLL mode with this
 * fragment as both result receiver and passcode manager. Progress and errors arrive in
 * onPatternCollectResult and are shown as messages. When collection produces the final pattern,
 * store() hashes it with scrypt and a random salt, writes the result to the authenticator's
 * enrolment storage and completes registration, while validate() always throws. onCreateView must
 * run before start(), which uses the view and parameters it creates.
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
import com.lambdaworks.crypto.SCrypt;

import java.security.SecureRandom;

public class RegisterPatternFragment extends CaptureFragment
        implements IPasscodeManager, PatternCollect.PatternCollectResultReceiver {

    private PatternCollect patternCollect;
    private PatternParameters parameters;
    private CaptureFragment.Delay fragmentFinishDelay = Delay.DEFAULT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created before createView because createView adds this view to the layout.
        patternCollect = new PatternCollect(getContext(),null);

        // Set parameters
        Bundle extensions = getExtensions();
        parameters = new PatternParameters(extensions);

        ViewGroup result = createView(inflater, container, savedInstanceState);

        // Parameters and enabling are applied after the view is attached; the same parameters
        // object is passed again in start().
        patternCollect.setParameters(parameters);
        patternCollect.setEnabled(true);

        return result;
    }

    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.daon_register_pattern, container, false);

        ViewGroup layout = (ViewGroup)result.findViewById(R.id.layout);

        // If the layout has no R.id.layout container, the collect view is never attached.
        if( layout != null ) {
            layout.addView(patternCollect);
        }

        return result;
    }

    protected PatternCollect getPatternCollect(){
        return patternCollect;
    }

    protected PatternParameters getParameters(){
        return parameters;
    }

    // Callback from PatternCollect to show the status message.
    @Override
    public void onPatternCollectResult(PatternCollect.PatternCollectResult result) {

        // This is from the pattern collect capture Enrollment mode
        if ( result.getMode() == PatternCollect.Mode.ENROLL ) {

            switch ( result.getStatus() ) {

                case FIRST_ENROLLMENT_COMPLETE :
                    // Show the message during enrollment
                    showMessage(R.string.pattern_reentry, false);
                    break;

                case ENROLLED :
                    showMessage(R.string.pattern_enroll_complete, false);
                    break;

                case INVALID_CONFIRMATION_ENROLLMENT :
                    // Show the enrollment error message
                    showMessage(R.string.pattern_reenetry_invalid, false);
                    break;

                case CANCELLED:
                    // Cancelled by the user
                    showMessage(R.string.pattern_enroll_user_cancelled, false);
                    break;

                case INVALID_ENROLMENT_MIN_SIZE :
                    // Pattern size is less than the min required
                    showMessage(String.format(getResources().getString(R.string.pattern_enroll_less_than_min),
                            new Integer(parameters.getMinNumberOfTouchPoints()).toString()), false);
                    break;

                case INVALID_ENROLMENT_MAX_SIZE :
                    // Pattern size is more than the max allowed
                    showMessage(String.format(getResources().getString(R.string.pattern_enroll_more_than_max),
                            new Integer(parameters.getMaxNumberOfTouchPoints()).toString()), false);
                    break;

                case INVALID_ENROLMENT_WEAK_PATTERN :
                    // Pattern is too weak
                    showMessage(R.string.pattern_enroll_weak_pattern, false);
                    break;

                case ERROR:
                    // something went wrong
                    showMessage(R.string.pattern_enroll_failed, false);
                    break;

                default :
                    break;
            }
        }
    }

    @Override
    public void start() {

        // Start enrollment sequence
        patternCollect.startCapture(PatternCollect.Mode.ENROLL,
                                    getReceiver(),
                                    parameters,
                                    this);
    }

    // Stores a hash of the entered pattern and completes the registration
    @Override
    public void store(String pattern) {

        try {
            // The hash is saved before completing; any exception from hashing or storage shows the
            // failure message and ends with status 2002 and the exception's message.
            saveHashedPattern(pattern);
            completeRegistration(R.string.pattern_enroll_complete, R.string.pattern_enroll_failed, getFragmentFinishDelay());
        } catch(Exception e) {
            showMessage(R.string.pattern_enroll_failed, false);
            captureFailed(2002, e.getLocalizedMessage(), getFragmentFinishDelay());
        }
    }

    // Validation is not supported during registration
    @Override
    public boolean validate(String pattern) {
        // Always throws, so anything that calls validate during enrollment ends in a
        // RuntimeException.
        throw new RuntimeException("The pattern cannot be validated in the case of registration");
    }

    // Hashed version of the pattern
    private void saveHashedPattern(String pattern) throws Exception {

        // A fresh 64-byte salt is drawn on each store, so the same pattern stores a different
        // value every time.
        byte[] salt = new byte[64];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);

        // scrypt with N 64, r 4, p 1 gives a 32-byte key; checking a pattern later needs the same
        // parameters and stored salt, and getBytes() uses the platform default charset.
        byte[] key = SCrypt.scrypt(pattern.getBytes(), salt, 64, 4, 1, 32 );

        // Stored layout: bytes 0 to 63 hold the salt and 64 to 95 the derived key, 96 bytes in
        // all, encoded with Base64 DEFAULT flags, which wrap lines.
        byte[] data = new byte[96];
        System.arraycopy(salt, 0, data, 0, 64);
        System.arraycopy(key, 0, data, 64, 32);

        // Store it...
        StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorID()).write("daon.pattern2", Base64.encodeToString(data, Base64.DEFAULT));
    }

    public Delay getFragmentFinishDelay() {
        return fragmentFinishDelay;
    }

    public void setFragmentFinishDelay(Delay delay) {
        fragmentFinishDelay = delay;
    }

    public PatternCollect.PatternCollectResultReceiver getReceiver() {
        return this;
    }
}
