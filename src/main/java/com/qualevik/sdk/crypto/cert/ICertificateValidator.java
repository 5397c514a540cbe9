package com.qualevik.sdk.crypto.cert;

import android.os.Bundle;

/**
 * Validates a certificate chain against trusted root certificates.
 */
public interface ICertificateValidator {

    /**
     * @param chain DER certificates, leaf first
     * @param rootCertificates DER trusted roots
     * @param params settings that may name the expected leaf
     * @throws Exception if the chain is not valid
     */
    void validateCertificateChain(byte[][] chain, byte[][] rootCertificates, Bundle params) throws Exception;
}
