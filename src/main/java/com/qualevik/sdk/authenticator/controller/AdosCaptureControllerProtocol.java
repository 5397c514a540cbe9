package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

/**
 * A capture controller whose data is verified by the ADoS server.
 */
public interface AdosCaptureControllerProtocol extends CaptureControllerProtocol {

    void completeCaptureWithData(byte[] capturedData, CaptureCompleteListener listener);

    void completeCaptureWithData(byte[] capturedData, byte[] captureDataKey, CaptureCompleteListener listener);

    void onServerAuthenticationFailed(Bundle errorBundle);

    void terminateOnServerResponse(Bundle responseBundle);
}
