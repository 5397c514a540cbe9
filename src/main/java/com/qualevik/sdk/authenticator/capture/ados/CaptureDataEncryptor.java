package com.qualevik.sdk.authenticator.capture.ados;

import android.os.Bundle;

/**
 * Encrypts captured data for the server with the key from the operation's extensions and writes
 * the result into the capture bundle.
 */
public interface CaptureDataEncryptor {

    void encryptCaptureData(byte[] data, Bundle extensions, Bundle captureBundle) throws Exception;

    void encryptCaptureData(byte[] data, byte[] verifyOnlyData, Bundle extensions, Bundle captureBundle) throws Exception;
}
