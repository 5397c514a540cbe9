package com.qualevik.sdk.authenticator.controller;

/**
 * Defines the operations required for OOTP capture controllers.
 */
public interface OOTPControllerProtocol extends CaptureControllerProtocol {

    /**
     * Notifies the capture with the OOTP provided by the user.
     * @param OOTP The OOTP to use.
     * @param listener The listener to receive the assurance event.
     */
    void completeCapture(String OOTP, CaptureCompleteListener listener);
}
