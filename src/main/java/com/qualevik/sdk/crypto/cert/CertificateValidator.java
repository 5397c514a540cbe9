package com.qualevik.sdk.crypto.cert;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Checks that each certificate of the chain is in date and signed by the next, and that the last
 * is signed by one of the roots. Where the settings hold a value under the certificate ID
 * parameter, the leaf's public key must have that ID: the Base64 SHA-256 of its encoded key.
 */
public class CertificateValidator implements ICertificateValidator {

    private String certIdParamName;

    public void setCertIdParamName(String certIdParamName) {
        this.certIdParamName = certIdParamName;
    }

    @Override
    public void validateCertificateChain(byte[][] chain, byte[][] rootCertificates, Bundle params) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] certificates = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain[i]));
            certificates[i].checkValidity();
            if (i > 0) {
                if (certificates[i].getBasicConstraints() < 0
                        || !certificates[i - 1].getIssuerX500Principal().equals(certificates[i].getSubjectX500Principal())) {
                    throw new CertificateException("Certificate " + i + " is not a CA issuer of the certificate before it.");
                }
                certificates[i - 1].verify(certificates[i].getPublicKey());
            }
        }
        X509Certificate last = certificates[certificates.length - 1];
        boolean trusted = false;
        for (byte[] root : rootCertificates) {
            X509Certificate rootCertificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(root));
            try {
                last.verify(rootCertificate.getPublicKey());
                trusted = true;
                break;
            } catch (Exception e) {
                // Try the next root
            }
        }
        if (!trusted) {
            throw new CertificateException("Certificate chain is not signed by a trusted root.");
        }

        String expectedId = (certIdParamName == null || params == null) ? null : params.getString(certIdParamName);
        if (expectedId != null) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificates[0].getPublicKey().getEncoded());
            if (!Base64.encodeToString(digest, Base64.NO_WRAP).equals(expectedId.trim())) {
                throw new CertificateException("Certificate ID does not match " + certIdParamName + ".");
            }
        }
    }
}
