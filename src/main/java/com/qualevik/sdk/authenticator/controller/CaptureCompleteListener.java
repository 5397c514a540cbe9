package com.qualevik.sdk.authenticator.controller;

/**
 * The listener used to signal when the capture has completed.
 */
public interface CaptureCompleteListener {

    /**
     * Used to signal the capture has completed.
     * @param result The result with complete details of the capture.
     */
    void onCaptureComplete(CaptureCompleteResult result);

}
