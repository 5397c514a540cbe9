/*
 * Encodes UAF signed data and authentication assertions as tag-length-value bytes. buildSignedData
 * writes, in fixed order, the AAID, assertion info, a random nonce, the final challenge hash, the
 * transaction content hash, the key ID and the signature counter, then any extension TLV, all
 * inside an outer signed-data tag. The caller signs those bytes and passes both to
 * buildAuthAssertion, which appends the signature TLV, wraps everything in an assertion tag and
 * base64url-encodes it. Each buildSignedData call also increments and saves the authenticator's
 * stored signature counter.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.CounterDao;
import com.qualevik.fido.client.sdk.keys.CounterRecord;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.Transaction;

import java.io.ByteArrayOutputStream;

import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_AAID;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_ASSERTION_INFO;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_AUTHENTICATOR_NONCE;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_COUNTERS;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_FINAL_CHALLENGE_HASH;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_KEYID;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_SIGNATURE;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_TRANSACTION_CONTENT_HASH;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_UAFV1_AUTH_ASSERTION;
import static com.qualevik.fido.client.sdk.tlv.TlvTag.TAG_UAFV1_SIGNED_DATA;
import static com.qualevik.fido.client.sdk.tlv.TlvUtils.toIntBytes;
import static com.qualevik.fido.client.sdk.tlv.TlvUtils.toBytes;
import static com.qualevik.fido.client.sdk.uaf.UafMessageUtils.decodeBase64URL;
import static com.qualevik.fido.client.sdk.uaf.UafMessageUtils.encodeBase64URLSafeString;

///////////////////////////////////////////////////////////////////////////////
//
// Generate signed data.
//

public class SignedDataBuilder {

    /**
     * The body is built first because its length must be written between the outer tag and the
     * body bytes.
     */
    public static byte[] buildSignedData(SdkAuthenticatorWrapper wrapper, String finalChallenge,
                                         String keyId, Transaction transaction) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(toBytes(TAG_UAFV1_SIGNED_DATA.value));
        byte[] body = buildSignedDataBody(wrapper, finalChallenge, keyId, transaction);
        stream.write(toBytes(body.length));
        stream.write(body);
        return stream.toByteArray();
    }

    /**
     * The field order here is exactly what gets signed, so reordering or adding fields changes the
     * bytes a verifier checks.
     */
    private static byte[] buildSignedDataBody(SdkAuthenticatorWrapper wrapper, String finalChallenge,
                                              String keyId, Transaction transaction) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(toBytes(TAG_AAID.value));
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] data = wrapper.getAuthenticator().getAaid().getBytes();
        stream.write(toBytes(data.length));
        stream.write(data);
        stream.write(toBytes(TAG_ASSERTION_INFO.value));
        data = buildAssertionInfo(wrapper, transaction);
        stream.write(toBytes(data.length));
        stream.write(data);
        stream.write(toBytes(TAG_AUTHENTICATOR_NONCE.value));
        // Eight fresh random bytes each call, so identical inputs still produce different signed
        // data.
        data = buildAuthenticatorNonce();
        stream.write(toBytes(data.length));
        stream.write(data);
        stream.write(toBytes(TAG_FINAL_CHALLENGE_HASH.value));
        data = hashFinalChallenge(wrapper, finalChallenge);
        stream.write(toBytes(data.length));
        stream.write(data);
        stream.write(toBytes(TAG_TRANSACTION_CONTENT_HASH.value));
        data = hashTransactionContent(wrapper, transaction);
        stream.write(toBytes(data.length));
        stream.write(data);
        stream.write(toBytes(TAG_KEYID.value));
        data = keyId.getBytes();
        stream.write(toBytes(data.length));
        stream.write(data);
        stream.write(toBytes(TAG_COUNTERS.value));
        // Reading the counter also persists its increment, before any signature exists.
        data = buildCounters(wrapper);
        stream.write(toBytes(data.length));
        stream.write(data);
        // Extensions
        data = SettingsHolder.getSettings().getExtensionsDigestTlv(wrapper.getAuthenticator());
        if (data != null) {
            stream.write(data);
        }
        return stream.toByteArray();
    }

    /**
     * Five bytes: the first two bytes of the version code, a mode byte of 1 without a transaction
     * or 2 with one, then the first two bytes of the algorithm value.
     */
    private static byte[] buildAssertionInfo(SdkAuthenticatorWrapper wrapper, Transaction transaction) {
        byte[] assertionInfo = new byte[5];    // 5 bytes
        // AuthenticatorVersion
        byte[] versionData = toBytes(wrapper.getSdkAuthenticator().getVersionCode());
        System.arraycopy(versionData, 0, assertionInfo, 0, 2);
        // Authentication mode
        // @formatter:off
        if (transaction == null) { assertionInfo[2] = 1; } // no transaction
        else { assertionInfo[2] = 2; }                     // with transaction content
        // @formatter:on
        // Selected authentication algorithm
        byte[] algorithmData = toBytes(wrapper.getAuthenticator().getAuthenticationAlgorithm());
        System.arraycopy(algorithmData, 0, assertionInfo, 3, 2);
        return assertionInfo;
    }

    private static byte[] buildAuthenticatorNonce() throws Exception {
        return CryptoUtils.randomBytes(8);
    }

    private static byte[] hashFinalChallenge(SdkAuthenticatorWrapper wrapper, String finalChallenge) throws Exception {
        // Hashes the challenge string's default-charset bytes, passing the authenticator's
        // algorithm to CryptoUtils.sha256.
        return CryptoUtils.sha256(wrapper.getAuthenticator().getAuthenticationAlgorithm(), finalChallenge
                .getBytes());
    }

    private static byte[] hashTransactionContent(SdkAuthenticatorWrapper wrapper, Transaction transaction) throws Exception {
        // With no transaction the value is empty, so the transaction hash tag is still written,
        // with length 0.
        if (transaction == null) {
            return new byte[0];
        }
        // Base64 decode the transaction text
        byte[] decodedTxt = decodeBase64URL(transaction.content);
        // Hash the transaction content
        return CryptoUtils.sha256(wrapper.getAuthenticator().getAuthenticationAlgorithm(), decodedTxt);
    }

    /**
     * Four bytes holding the stored signature counter plus one. For example, a stored 41 writes 42
     * and saves 42 back; at Integer.MAX_VALUE the int addition wraps to Integer.MIN_VALUE. A
     * missing record for the AAID throws RuntimeException.
     */
    private static byte[] buildCounters(SdkAuthenticatorWrapper wrapper) {
        byte[] counters = new byte[4];
        CounterDao counterDao = SdkState.getInstance().getListener();
        CounterRecord counterRecord = counterDao.findByAaid(wrapper.getAuthenticator().getAaid());
        if (counterRecord == null) {
            throw new RuntimeException("No counters entry for authenticator with AAID: " +
                    wrapper.getAuthenticator().getAaid() + " was found in the DB.");
        }
        int counter = counterRecord.getSignatureCounter() + 1;
        System.arraycopy(toIntBytes(counter), 0, counters, 0, 4);
        counterRecord.setSignatureCounter(counter);
        // Update the counters DB
        counterDao.update(counterRecord);
        return counters;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Authentication assertion.
    //

    public static AuthenticatorSignAssertion buildAuthAssertion(byte[] signedData, byte[] signature,
                                                                Extension[] exts) throws Exception {
        // The result carries the signed data and signature under one assertion tag,
        // base64url-encoded, with scheme UAFV1TLV and the given extensions attached unchanged.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(toBytes(TAG_UAFV1_AUTH_ASSERTION.value));
        byte[] assertion = buildAssertionWithSignature(signedData, signature);
        stream.write(toBytes(assertion.length));
        stream.write(assertion);
        AuthenticatorSignAssertion authAssertion = new AuthenticatorSignAssertion();
        authAssertion.assertion = encodeBase64URLSafeString(stream.toByteArray());
        authAssertion.assertionScheme = "UAFV1TLV";
        authAssertion.exts = exts;
        return authAssertion;
    }

    /**
     * signedData already carries its own tag and length, so the signature TLV is appended straight
     * after it with no separator.
     */
    private static byte[] buildAssertionWithSignature(byte[] signedData, byte[] signature) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(signedData);
        stream.write(toBytes(TAG_SIGNATURE.value));
        stream.write(toBytes(signature.length));
        stream.write(signature);
        return stream.toByteArray();
    }

}
