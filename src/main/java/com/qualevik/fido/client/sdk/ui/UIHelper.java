package com.qualevik.fido.client.sdk.ui;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.sdk.authenticator.Authenticator.Factor;

/**
 * Convenience class containing useful utility functions to allow for easy UI development.
 */
public class UIHelper {

    /**
     * Create AuthenticatorReg from an AAID.
     * @param aaid The AAID of the authenticator
     * @param userReferenced Whether the authenticator is marked as registered.
     * @return Registration metadata for the authenticator
     */
    public static AuthenticatorReg getAuthenticatorReg(String aaid, boolean userReferenced) {
        Authenticator metadata = AuthenticatorStore.getInstance().getAuthenticator(aaid);
        if (metadata == null) {
            // An unknown AAID raises an unchecked exception rather than returning null.
            throw new RuntimeException("Authenticator with AAID: " + aaid + " was not found on the device.");
        }
        AuthenticatorReg result = new AuthenticatorReg(metadata);
        result.setRegistered(userReferenced);
        return result;
    }

    /**
     * Get the authenticator using the AAID of the metadata
     * @param aaid The AAID of the authenticator
     * @return The metadata for the authenticator
     */
    public static Authenticator getAuthenticator(String aaid) {
        Authenticator metadata = AuthenticatorStore.getInstance().getAuthenticator(aaid);
        if (metadata == null) {
            throw new RuntimeException("Authenticator with AAID: " + aaid + " was not found on the device.");
        }
        // Returns a new instance built from the stored metadata, not the store's own object.
        return new Authenticator(metadata);
    }

    /**
     * Determine if the authenticator is ADOS compatible or not.
     * @param metadata The metadata for the authenticator
     * @return True if it is compatible, otherwise false.
     */
    public static boolean isAdosCompatible(Authenticator metadata) {
        String aaid = metadata.getAaid();
        // AAIDs have the form vendor#model, so index 5 is the first character after '#'.
        return aaid.startsWith("D409") && aaid.charAt(5) == '8';
    }

    /**
     * Returns the factor (modality) of the authenticator from the supplied metadata.
     * @param metadata The metadata for the authenticator
     * @return The factor
     */
    public static Factor getFactor(Authenticator metadata) {

        // The checks below test FIDO UAF USER_VERIFY bits: 2 fingerprint, 4 passcode, 8
        // voiceprint, 16 faceprint, 64 eyeprint, 128 pattern, 256 handprint and 512 none. Exactly
        // one of them must be set, and other bits are ignored. For example, 0x12 (16|2) sets FACE
        // first, and then the fingerprint check throws.
        Factor factorName = Factor.UNSUPPORTED;

        if (hasUserVerificationFlag(metadata, 16L, factorName)) {
            factorName = Factor.FACE;
        }
        if (hasUserVerificationFlag(metadata, 4L, factorName)) {
            factorName = Factor.PASSCODE;
        }
        if (hasUserVerificationFlag(metadata, 2L, factorName)) {
            factorName = Factor.FINGERPRINT;
        }
        if (hasUserVerificationFlag(metadata, 128L, factorName)) {
            factorName = Factor.PATTERN;
        }
        if (hasUserVerificationFlag(metadata, 8L, factorName)) {
            factorName = Factor.VOICE;
        }
        if (hasUserVerificationFlag(metadata, 64L, factorName)) {
            factorName = Factor.EYE;
        }
        if (hasUserVerificationFlag(metadata, 256L, factorName)) {
            factorName = Factor.HAND;
        }
        // The no-verification bit maps to OTP only when the first supported extension ID is the
        // OTP one. Otherwise it maps to SILENT, including when there are no extensions.
        if (hasUserVerificationFlag(metadata, 512L, factorName)) {

            if (metadata.getSupportedExtensionIDs() == null || metadata.getSupportedExtensionIDs().length < 1) {
                factorName = Factor.SILENT;
            } else {
                String oneTimePasscodeExtensionId = metadata.getSupportedExtensionIDs()[0];

                if (oneTimePasscodeExtensionId.equals("com.qualevik.sdk.ootp")) {
                    factorName = Factor.OTP;
                } else {
                    factorName = Factor.SILENT;
                }
            }
        }

        // Reached when none of the listed bits is set, for example when userVerification is 1.
        if (factorName == Factor.UNSUPPORTED) {
            throw new RuntimeException("Trying to get factor name for authenticator with AAID: "
                    + metadata.getAaid() + ". Unsupported user verification method.");
        }
        return factorName;
    }

    private static boolean hasUserVerificationFlag(Authenticator metadata, long flag, Factor currentValue) {
        // Requires every bit of flag to be set. Each flag passed here has a single bit, so this is
        // a plain bit test.
        boolean result = (metadata.getUserVerification() & flag) == flag;
        // A second match always throws, so the order of the checks only decides which bit trips
        // the error.
        if (result && currentValue != Factor.UNSUPPORTED) {
            throw new RuntimeException("Trying to get factor name for authenticator with AAID: "
                    + metadata.getAaid() + ". Authenticator supports more than one user verification method.");
        }
        return result;
    }
}
