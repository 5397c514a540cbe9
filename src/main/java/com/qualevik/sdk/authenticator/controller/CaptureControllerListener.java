package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

/**
 * Receives the outcomes of a controller's operations. Each call passes the controller, so one
 * listener can tell apart several controllers that share it.
 */
public interface CaptureControllerListener {

    // Specific listeners appropriate for the respective controller
    void onAuthenticateComplete(CaptureControllerProtocol controller, String[] payload, boolean isLocked);
    void onRegisterComplete(CaptureControllerProtocol controller, String payload, boolean isLocked);
    void onTerminateComplete(CaptureControllerProtocol controller, boolean isSuccess);

    /**
     * Notifies that this controller instance is about to be destroyed
     *
     * @param controller the controller instance
     */
    void onDestroyed(CaptureControllerProtocol controller);

    void onFailed(CaptureControllerProtocol controller, int error, String errorMsg, boolean terminated);

    /**
     *  Called when the authentication attempt failed and information about the failed authentication attempt needs to
     * be returned.
     *
     * @param controller The controller that the failed authentication applies to.
     * @param info The bundle which contains information about the failed attempt.
     */
    void onVerificationAttemptFailed(CaptureControllerProtocol controller, Bundle info);

}
