package com.qualevik.sdk.authenticator.capture;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.Strings;

/**
 * Restrictions for the passcode input field.
 */
public class PasscodeRestrictionsManager extends AbstractPasscodeRestrictionsManager {

    /**
     * These defaults are read once in the constructor. Changing them afterwards has no effect on
     * this instance.
     */
    public int DEFAULT_MIN_LENGTH= 4;
    public int DEFAULT_MAX_LENGTH= 8;
    public String DEFAULT_KEYBOARD_TYPE = "NUMERIC";
    public String DEFAULT_WEAK_CODES = "";

    private int minLength;
    private int maxLength;
    private String keyboardType;
    private String weakCodes;

    public PasscodeRestrictionsManager(CaptureFragment fragment ) {
        super(fragment);
        minLength= getCaptureFragment().getIntegerExtension("length.min", DEFAULT_MIN_LENGTH);
        maxLength= getCaptureFragment().getIntegerExtension("length.max", DEFAULT_MAX_LENGTH);
        keyboardType = getCaptureFragment().getExtension("type", DEFAULT_KEYBOARD_TYPE);
        try {
            // Use the stored weak codes if none are supplied, otherwise store the supplied ones
            weakCodes = getCaptureFragment().getExtension("weakcodes", DEFAULT_WEAK_CODES);
            // An empty weak-code extension falls back to the list stored at enrolment. A non-empty
            // one overwrites the stored list, so later captures without the extension still apply
            // it. Storage errors are ignored and leave weakCodes as already set.
            if (weakCodes.length() == 0) {
                weakCodes = StorageUtils.getEnrolmentStorage(getCaptureFragment().getContext(), getCaptureFragment().getAuthenticatorID()).read("weak.codes");
            } else {
                StorageUtils.getEnrolmentStorage(getCaptureFragment().getContext(), getCaptureFragment().getAuthenticatorID()).write("weak.codes",weakCodes);
            }
        }catch(Exception ex){
            // Ignored
        }
    }

    /**
     * Set specific restrictions on the passcode EditText.
     * @param passcodeInput passcode input field
     */
    @Override
    public void setPasscodeEditTextRestrictions(EditText passcodeInput) {
        // Numeric input is set first and replaced only for the exact value "ALPHANUMERIC". Any
        // other type string keeps the numeric keyboard.
        passcodeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The length filter caps input at maxLength, which is why validatePasscode checks only the
        // lower bound.
        passcodeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        if("ALPHANUMERIC".equals(keyboardType))passcodeInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Check that the given passcode is acceptable. <p/>
     * Default implementation checks the passcode's length and whether it is a weak code.
     * @param passcode The passcode to check
     * @return a {@link IPasscodeRestrictionsManager.PasscodeValidationError}, or null if the passcode is acceptable
     */
    @Override
    public IPasscodeRestrictionsManager.PasscodeValidationError validatePasscode(String passcode) {
        PasscodeValidationError error = null;
        // Checks run in order (empty, too short, weak) and only the first failure is reported. For
        // example, a one-digit weak code gets the too-short message.
        if (passcode.length() == 0) {
            error = new IPasscodeRestrictionsManager.PasscodeValidationError();
            error.setMessage(getCaptureFragment().getString(R.string.passcode_empty));
        } else if (passcode.length() < minLength) {
            error = new IPasscodeRestrictionsManager.PasscodeValidationError();
            error.setMessage(getCaptureFragment().getString(R.string.passcode_too_short));
        } else if( Strings.isTokenInList(weakCodes, passcode)){
            error = new IPasscodeRestrictionsManager.PasscodeValidationError();
            error.setMessage(getCaptureFragment().getString(R.string.passcode_too_weak));
        }
        return error;
    }

    public String getKeyboardType(){
        return keyboardType;
    }

    public int getMaxLength(){
        return maxLength;
    }

    public int getMinLength(){
        return minLength;
    }

    public String getWeakcodes(){
        return weakCodes;
    }
}
