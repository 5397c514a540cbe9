package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.asn1.ecdsa.ECDSASignature;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.CounterDao;
import com.qualevik.fido.client.sdk.keys.CounterRecord;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvUtils;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Utility class that encodes a UAF registration assertion.
 */
public class RegistrationAssertionEncoder {

    /**
     * Create an encoded KeyRegistrationData object.
     * @param sdkAuthenticator The authenticator being used.
     * @param finalChallenge The finalChallenge passed in the registration request.
     * @param keyId The key id.
     * @param appId The appId passed on the request.
     * @return The encoded KRD object.
     * @throws Exception Exceptions thrown when encoding the KRD.
     */
    public static byte[] encodeKrd(SdkAuthenticatorWrapper sdkAuthenticator, String finalChallenge, String keyId, String appId) throws Exception {

        // The KRD is one TLV block: tag, then the length of the content only (not counting the tag
        // or length fields), then the content. The content is built first because its length must
        // be written before it.
        ByteArrayOutputStream krdStream = new ByteArrayOutputStream();
        krdStream.write(TlvUtils.toBytes(TlvTag.TAG_UAFV1_KRD.value));
        byte[] krdContent = encodeKrdContent(sdkAuthenticator, finalChallenge, keyId, appId);
        krdStream.write(TlvUtils.toBytes(krdContent.length));
        krdStream.write(krdContent);

        return krdStream.toByteArray();
    }


    /*
     * Encode the content of the KRD as a sequence of TLV blocks: AAID, assertion info,
     * final challenge hash, key id, counters and public key, followed by any extensions.
     */
    private static byte[] encodeKrdContent(SdkAuthenticatorWrapper sdkAuthenticator, String finalChallenge, String keyId, String appId) throws Exception {

        ByteArrayOutputStream krdContentStream = new ByteArrayOutputStream();

        // AAID
        krdContentStream.write(TlvUtils.toBytes(TlvTag.TAG_AAID.value));
        // The AAID is written as its string bytes, so a 9-character ASCII AAID gets a length field
        // of 9.
        byte[] aaid = sdkAuthenticator.getAuthenticator().getAaid().getBytes();
        krdContentStream.write(TlvUtils.toBytes(aaid.length));
        krdContentStream.write(aaid);

        // ASSERTION_INFO
        krdContentStream.write(TlvUtils.toBytes(TlvTag.TAG_ASSERTION_INFO.value));
        // The assertion info is always 7 bytes, so this length field is always 7.
        byte[] assertionInfo = encodeAssertionInfo(sdkAuthenticator);
        krdContentStream.write(TlvUtils.toBytes(assertionInfo.length));
        krdContentStream.write(assertionInfo);

        // FINAL_CHALLENGE_HASH
        krdContentStream.write(TlvUtils.toBytes(TlvTag.TAG_FINAL_CHALLENGE_HASH.value));
        // The challenge string is turned into bytes with the platform default charset, as
        // getBytes() with no argument always does.
        byte[] finalChallengeHash = encodeFinalChallengeHash(sdkAuthenticator, finalChallenge);
        krdContentStream.write(TlvUtils.toBytes(finalChallengeHash.length));
        krdContentStream.write(finalChallengeHash);

        // KEYID
        krdContentStream.write(TlvUtils.toBytes(TlvTag.TAG_KEYID.value));
        byte[] keyIdBytes = keyId.getBytes();
        krdContentStream.write(TlvUtils.toBytes(keyIdBytes.length));
        krdContentStream.write(keyIdBytes);

        // COUNTERS
        krdContentStream.write(TlvUtils.toBytes(TlvTag.TAG_COUNTERS.value));
        // Encoding the counters also increments and stores them. Every KRD built here advances the
        // stored counters, even if the assertion is never sent.
        byte[] counters = encodeCounters(sdkAuthenticator);
        krdContentStream.write(TlvUtils.toBytes(counters.length));
        krdContentStream.write(counters);

        // PUB_KEY
        krdContentStream.write(TlvUtils.toBytes(TlvTag.TAG_PUB_KEY.value));
        byte[] pubKey = encodePublicKey(sdkAuthenticator, keyId, appId);
        krdContentStream.write(TlvUtils.toBytes(pubKey.length));
        krdContentStream.write(pubKey);

        // EXTENSIONS
        byte[] bytes = SettingsHolder.getSettings().getExtensionsDigestTlv(sdkAuthenticator.getAuthenticator());
        if (bytes != null){
            krdContentStream.write(bytes);
        }

        return krdContentStream.toByteArray();
    }


    /**
     * Hash the finalChallenge with the authentication algorithm of the authenticator.
     * @param sdkAuthenticator The authenticator being used.
     * @param finalChallenge The finalChallenge passed in the registration request.
     * @return The hash of the finalChallenge.
     * @throws Exception Exceptions thrown when hashing.
     */
    private static byte[] encodeFinalChallengeHash(SdkAuthenticatorWrapper sdkAuthenticator, String finalChallenge) throws Exception {

        short algorithm = sdkAuthenticator.getAuthenticator().getAuthenticationAlgorithm();

        return CryptoUtils.sha256(algorithm, finalChallenge.getBytes());
    }

    /**
     * Create the counters value to include in the KRD.
     * The first four bytes hold the signature counter and the last four bytes the registration counter.
     * Both counters are incremented and stored.
     * @param sdkAuthenticator The authenticator being used.
     * @return The combined counter value.
     */
    private static byte[] encodeCounters(SdkAuthenticatorWrapper sdkAuthenticator) {

        // The value is eight bytes: signature counter at 0-3 and registration counter at 4-7. For
        // example, stored values of signature 9 and registration 4 give 00 00 00 0A 00 00 00 05.
        byte[] bytes = new byte[8];

        CounterDao dao = SdkState.getInstance().getListener();

        boolean insert = false;
        // Counters are kept per AAID, so all keys of one authenticator type share them. A missing
        // record is created here and inserted instead of updated.
        CounterRecord record = dao.findByAaid(sdkAuthenticator.getAuthenticator().getAaid());
        if (record == null){
            record = new CounterRecord();
            record.setAaid(sdkAuthenticator.getAuthenticator().getAaid());
            insert = true;
        }

        // Nothing checks for overflow: incrementing Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        int regCounter = record.getRegistrationCounter()+1;
        int authCounter = record.getSignatureCounter()+1;

        byte[] authBytes = TlvUtils.toIntBytes(authCounter);
        byte[] regBytes = TlvUtils.toIntBytes(regCounter);
        // Each copy takes exactly four bytes, so toIntBytes must return at least four.
        System.arraycopy(authBytes, 0, bytes, 0, 4);
        System.arraycopy(regBytes, 0, bytes, 4, 4);

        // The stored values must equal the ones just written into the bytes, so the next call
        // continues from them.
        record.setRegistrationCounter(regCounter);
        record.setSignatureCounter(authCounter);

        if (insert){
            dao.insert(record);
        }
        else{
            dao.update(record);
        }

        return bytes;
    }


    /**
     * Create the assertion info value to include in the KRD.
     * @param sdkAuthenticator The authenticator being used.
     * @return The assertion info data.
     */
    private static byte[] encodeAssertionInfo(SdkAuthenticatorWrapper sdkAuthenticator) {

        // Layout: bytes 0-1 version, byte 2 mode, bytes 3-4 authentication algorithm, bytes 5-6
        // public key encoding. Each copy takes the first two bytes of TlvUtils.toBytes, so that
        // call must return at least two.
        byte[] assertionInfo = new byte[7];

        // Authenticator Version
        byte[] version = TlvUtils.toBytes(sdkAuthenticator.getSdkAuthenticator().getVersionCode());
        System.arraycopy(version, 0, assertionInfo, 0, 2);

        // Mode byte, always 1 for registration
        assertionInfo[2] = 1;

        // Authentication Algorithm
        byte[] algorithm = TlvUtils.toBytes(sdkAuthenticator.getAuthenticator().getAuthenticationAlgorithm());
        System.arraycopy(algorithm, 0, assertionInfo, 3, 2);

        // Public key algorithm and encoding
        byte[] coseAlgorithm = TlvUtils.toBytes(getCoseAlgorithm(sdkAuthenticator));
        // This value has to describe the bytes that encodePublicKey produces. Both methods switch
        // on the same type and format pairs.
        System.arraycopy(coseAlgorithm, 0, assertionInfo, 5, 2);

        return assertionInfo;
    }


    /**
     * Create the public key value to include in the KRD.
     * @param sdkAuthenticator The authenticator being used.
     * @param keyId The key id.
     * @param appId The appId passed on the request.
     * @return The public key data.
     * @throws Exception Exceptions thrown when generating the public key.
     */
    private static byte[] encodePublicKey(SdkAuthenticatorWrapper sdkAuthenticator, String keyId, String appId) throws Exception {

        // Only the RSA and EC types with X.509 format are supported; any other pair throws
        // RuntimeException. Every inner switch either returns or throws, so no case falls through
        // into the next.
        switch (sdkAuthenticator.getSdkAuthenticator().getPublicKeyType()) {

            case "RSA":
                switch (sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat()){

                    case "X.509":
                        // The RSA key arrives X.509 encoded and is parsed only to extract the
                        // modulus and exponent. The KRD carries those two values, not the X.509
                        // structure.
                        byte[] pubKey = sdkAuthenticator.getSdkAuthenticator().getPublicKey(keyId, appId);
                        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);
                        KeyFactory kf = KeyFactory.getInstance("RSA");
                        RSAPublicKey pk = (RSAPublicKey)kf.generatePublic(keySpec);

                        // encode modulus and exponent as a DER sequence
                        ECDSASignature sequence = new ECDSASignature(pk.getModulus(), pk.getPublicExponent());

                        return sequence.getEncoded("DER");

                    default:
                        throw new RuntimeException("Unexpected internal authenticator public key encoding: " +
                                sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat());
                }

            case "EC":
                switch (sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat()){

                    case "X.509":
                        // The EC key is passed through unchanged in its X.509 form.
                        return sdkAuthenticator.getSdkAuthenticator().getPublicKey(keyId, appId);

                    default:
                        throw new RuntimeException("Unexpected internal authenticator public key encoding: " +
                                sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat());
                }

            default:
                throw new RuntimeException("Unexpected internal authenticator public key type: " +
                        sdkAuthenticator.getSdkAuthenticator().getPublicKeyType());
        }
    }

    /**
     * Determine the public key algorithm identifier for the authenticator.
     * @param sdkAuthenticator The SDK authenticator being used.
     * @return The public key algorithm identifier.
     */
    private static short getCoseAlgorithm(SdkAuthenticatorWrapper sdkAuthenticator) {

        // Keep this in step with encodePublicKey. Each supported pair here needs a branch there
        // that produces matching bytes, and unsupported pairs throw the same way in both.
        switch (sdkAuthenticator.getSdkAuthenticator().getPublicKeyType()) {

            case "RSA":
                switch (sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat()){

                    case "X.509":
                        return 259;

                    default:
                        throw new RuntimeException("Unexpected internal authenticator public key encoding: " +
                                sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat());
                }

            case "EC":
                switch (sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat()){

                    case "X.509":
                        return 257;

                    default:
                        throw new RuntimeException("Unexpected internal authenticator public key encoding: " +
                                sdkAuthenticator.getSdkAuthenticator().getPublicKeyFormat());
                }

            default:
                throw new RuntimeException("Unexpected internal authenticator public key type: " +
                        sdkAuthenticator.getSdkAuthenticator().getPublicKeyType());
        }
    }



    /**
     * Build the registration assertion from the KRD, its signature and the attestation certificates.
     * @param krd The KRD
     * @param signature The signature over KRD
     * @param certs The attestation x509 certificates
     * @param exts The extensions to attach to the assertion.
     * @return The authenticator registration assertion object with UAFV1TLV assertion.
     * @throws Exception Exceptions thrown when encoding the assertion.
     */
    public static AuthenticatorRegistrationAssertion buildRegistrationAssertion(byte[] krd, byte[] signature, byte[][] certs, Extension[] exts) throws Exception {

        // The outer TLV wraps the KRD and the attestation. The whole block is then base64url
        // encoded, while exts stay on the object and are not placed inside the TLV.
        ByteArrayOutputStream assertionStream = new ByteArrayOutputStream();

        assertionStream.write(TlvUtils.toBytes(TlvTag.TAG_UAFV1_REG_ASSERTION.value));
        byte[] attestationBytes = encodeAttestation(krd, signature, certs);
        assertionStream.write(TlvUtils.toBytes(attestationBytes.length));
        assertionStream.write(attestationBytes);

        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();

        assertion.assertion = UafMessageUtils.encodeBase64URLSafeString(assertionStream.toByteArray());
        assertion.assertionScheme = "UAFV1TLV";
        assertion.exts = exts;

        return assertion;
    }

    /**
     * Encode the assertion from the KRD and the attestation data of the Authenticator.
     * @param krdDigest The encoded KRD.
     * @param signature The signature over KRD
     * @param certs The attestation x509 certificates
     * @return The encoded assertion data.
     * @throws Exception Exceptions thrown when encoding the assertion.
     */
    private static byte[] encodeAttestation(byte[] krdDigest, byte[] signature, byte[][] certs) throws Exception {

        ByteArrayOutputStream authenticatorStream = new ByteArrayOutputStream();

        // The KRD bytes already carry their own tag and length, so they are written as-is, ahead
        // of the attestation tag.
        authenticatorStream.write(krdDigest);

        byte[] attestation;
        // A null certs selects surrogate attestation. An empty but non-null array selects full
        // attestation with no certificate blocks.
        if (certs == null){
            // surrogate attestation
            authenticatorStream.write(TlvUtils.toBytes(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.value));
            attestation = encodeSurrogateAttestation(signature);
        }
        else{
            // basic attestation
            authenticatorStream.write(TlvUtils.toBytes(TlvTag.TAG_ATTESTATION_BASIC_FULL.value));
            attestation = encodeFullAttestation(signature, certs);
        }

        // This length covers the signature and certificate blocks only, not the KRD.
        authenticatorStream.write(TlvUtils.toBytes(attestation.length));
        authenticatorStream.write(attestation);

        return authenticatorStream.toByteArray();
    }


    /**
     * Package the surrogate attestation data.
     * @param signature The signature over KRD
     * @return The surrogate attestation data.
     * @throws Exception Exceptions thrown when encoding the attestation data.
     */
    private static byte[] encodeSurrogateAttestation(byte[] signature) throws Exception {

        Logger.debug("Surrogate basic attestation");
        ByteArrayOutputStream attestationStream = new ByteArrayOutputStream();

        // Surrogate attestation carries only the signature block.
        attestationStream.write(TlvUtils.toBytes(TlvTag.TAG_SIGNATURE.value));
        attestationStream.write(TlvUtils.toBytes(signature.length));
        attestationStream.write(signature);

        return  attestationStream.toByteArray();
    }


    /**
     * Package the full attestation data.
     * @param signature The signature over KRD
     * @param certs The attestation x509 certificates
     * @return The full attestation data.
     * @throws Exception Exceptions thrown when encoding the attestation data.
     */
    private static byte[] encodeFullAttestation(byte[] signature, byte[][] certs) throws Exception {

        Logger.debug("Full basic attestation");
        ByteArrayOutputStream attestationStream = new ByteArrayOutputStream();

        attestationStream.write(TlvUtils.toBytes(TlvTag.TAG_SIGNATURE.value));
        attestationStream.write(TlvUtils.toBytes(signature.length));
        attestationStream.write(signature);

        // One TAG_ATTESTATION_CERT block is written per certificate, in the order given.
        for (byte[] cert : certs) {
            attestationStream.write(TlvUtils.toBytes(TlvTag.TAG_ATTESTATION_CERT.value));
            attestationStream.write(TlvUtils.toBytes(cert.length));
            attestationStream.write(cert);
        }

        return  attestationStream.toByteArray();
    }
}
