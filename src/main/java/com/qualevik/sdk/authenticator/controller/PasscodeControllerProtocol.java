package com.qualevik.sdk.authenticator.controller;

/**
 * Defines the operations required for passcode capture controllers.
 */
public interface PasscodeControllerProtocol extends CaptureControllerProtocol {

    /**
     * Authenticates the passcode
     * @param passcode The passcode as a char[] (leave a valid passcode in memory for as short a time as possible)
     * @param listener The listener which will receive completion event
     */
    void authenticatePasscode(char[] passcode, CaptureCompleteListener listener);

    /**
     * Gets the keyboard type to display
     * @return The keyboard type to display
     */
    String getKeyboardType();

    /**
     * Gets the maximum length for the passcode
     * @return The maximum length for the passcode
     */
    int getMaxLength();

    /**
     * Gets the minimum length for the passcode
     * @return The minimum length for the passcode
     */
    int getMinLength();

    /**
     * The register operation to register the passcode
     * @param passcode The passcode as a char[] (leave a valid passcode in memory for as short a time as possible)
     * @param listener The listener which will receive completion event
     * @return The operation status
     */
    AuthenticatorError registerPasscode(char[] passcode, CaptureCompleteListener listener);

    /**
     * Performs local validation on the supplied passcode.
     * @param passcode The passcode to be validated.
     * @return The result of local validation.
     */
    AuthenticatorError validatePasscode(char[] passcode);

    /**
     * Takes both the current and the new passcode. As with the other passcode calls, keep each
     * char array in memory for as short a time as possible. The returned AuthenticatorError is the
     * operation status, and completion goes to listener.
     */
    AuthenticatorError verifyAndReenrolPasscode(char[] currentPasscode, char[] newPasscode,
                                                CaptureCompleteListener listener);
}
