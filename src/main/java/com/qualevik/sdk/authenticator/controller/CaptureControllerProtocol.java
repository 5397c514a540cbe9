package com.qualevik.sdk.authenticator.controller;

/**
 * Defines the operations used to perform the capture operations.
 */
public interface CaptureControllerProtocol extends AuthenticationInstance, ControllerConfiguration {

    /**
     * Used to cancel the current capture.
     */
    void cancelCapture();

    /**
     * Used to cancel the current capture. A new capture will need to be initialized.
     * @param doFullReset if true, then the reset will be thorough such that the authenticator
     *                    throws everything away
     */
    void cancelCapture(boolean doFullReset);

    /**
     * Completes the capture without error and notifies the listener of the result.
     */
    void completeCapture();

    /**
     * Completes the capture without error and notifies the listener of the result.
     * @param listener The listener to capture completion
     */
    void completeCapture(CaptureCompleteListener listener);

    /**
     * Completes the capture with error and notifies the listener of the result.
     * @param error The error which occurred
     */
    void completeCaptureWithError(AuthenticatorError error);

    /**
     * Completes the capture with error and notifies the listener of the result.
     * @param error The error which occurred
     * @param notify true to notify listener, false to not
     */
    void completeCaptureWithError(AuthenticatorError error, boolean notify);

    /**
     * Deletes any temporary resources and events
     */
    void destroy();

    /**
     * Gets the currently tracked number of registration attempts
     * @return the current registration attempts
     */
    int getCurrentRegAttempt();

    /**
     * Gets the time (in milliseconds) that the capture will remain active after the outcome becomes known.
     * @return The time (in milliseconds) that the capture will remain active after the outcome becomes know.
     */
    int getTerminationDelay();

    /**
     * Notifies that a registration attempt has failed (increments the number of registration attempts)
     */
    void notifyFailedRegistrationAttempt();

    /**
     * Resets the tracked number of current registration attempts
     */
    void resetRegistrationAttempts();

    /**
     * Sets the delay after the capture outcome has become known for which the SDK will remain active
     * @param terminationDelay The delay in milliseconds
     */
    void setTerminationDelay(int terminationDelay);

    /**
     * Sets the capture controller listener
     * @param listener The listener used to return the result of the capture
     */
    void setListener(CaptureControllerListener listener);

    /**
     * Used to start the capture.
     */
    void startCapture();
}
