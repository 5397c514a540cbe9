/*
 * Runs one fingerprint registration, authentication and deregistration end to end, checking the
 * responses as a server would. It also holds static helpers that BuiltInAuthenticatorsTest uses.
 * tags decodes a URL-safe base64 assertion into its TLV tags. rawTlv rebuilds the signed bytes of
 * one composite tag, and verifies checks a SHA-256 ECDSA signature over them. The key ID from
 * registration goes into the deregistration request, and the test ends by checking that no stored
 * record remains.
 */
package com.qualevik.fido.client.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.junit.Test;

/**
 * Registration, authentication and deregistration through the SDK with its embedded fingerprint
 * authenticator, behind the licence check: the server's requests in, the responses checked as the
 * server would.
 */
public class FidoSdkTest extends LicensedSdk {

    /**
     * Accepts only the fingerprint AAID from LicensedSdk.
     */
    static final String POLICY = "{\"accepted\":[[{\"aaid\":[\"" + FINGERPRINT + "\"]}]]}";

    /**
     * registration chooses whether the bytes are parsed as a registration assertion or an
     * authentication one. The result is keyed by tag number.
     */
    public static Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> tags(String assertion, boolean registration) throws Exception {
        TlvDocument document = new TlvParser().parse(new TlvInput(Base64.decode(assertion, Base64.URL_SAFE)), registration);
        return document.getTags();
    }

    public static boolean verifies(byte[] publicKey, byte[] signedData, byte[] signature) throws Exception {
        // publicKey must be an X.509 SubjectPublicKeyInfo encoding, or generatePublic throws.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        // SHA256withECDSA expects the signature DER-encoded.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedData);
        return verifier.verify(signature);
    }

    @Test
    public void aFingerprintRegistersAuthenticatesAndDeregisters() throws Exception {
        // A one-element array lets the anonymous callbacks store the reply. Each completion
        // overwrites it.
        final String[] response = new String[1];
        IFidoSdk sdk = initialise(new Bundle());

        String registration = "[{\"header\":{" + HEADER + ",\"op\":\"Reg\"},\"challenge\":\"" + challenge("registration challenge")
                + "\",\"username\":\"alice\",\"policy\":" + POLICY + "}]";
        sdk.register(registration, new IUafRegistrationExCallback() {
            @Override public void onUafRegistrationComplete(String message) { response[0] = message; events.add("registered"); }
            @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators authenticators) { }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { }
        });
        // Opens the capture screen and makes the fingerprint match. events then holds initialised
        // and registered.
        touchSensor();
        await(2);
        assertEquals("registered", events.get(1));

        RegistrationResponse reg = new Gson().fromJson(response[0], RegistrationResponse[].class)[0];
        Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> krd = tags(reg.assertions[0].assertion, true);
        assertEquals(FINGERPRINT, new String(krd.get(TlvTag.TAG_AAID.value).value));
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;
        assertTrue("the attestation signs the key registration data",
                verifies(publicKey, rawTlv(TlvTag.TAG_UAFV1_KRD, krd), krd.get(TlvTag.TAG_SIGNATURE.value).value));
        // The key ID is re-encoded as URL-safe base64 with no padding or line breaks, the form the
        // deregistration request carries.
        String keyId = Base64.encodeToString(krd.get(TlvTag.TAG_KEYID.value).value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The registration response is reported back to the SDK before authenticating.
        sdk.notifyUafResult(response[0], (short) 1200);

        String authentication = "[{\"header\":{" + HEADER + ",\"op\":\"Auth\"},\"challenge\":\"" + challenge("authentication challenge")
                + "\",\"policy\":" + POLICY + "}]";
        sdk.authenticate(authentication, new AuthenticationCallback() {
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onUafAuthenticationComplete(String message) { response[0] = message; events.add("authenticated"); }
            @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error); }
        });
        touchSensor();
        await(3);
        assertEquals("authenticated", events.get(2));

        AuthenticationResponse auth = new Gson().fromJson(response[0], AuthenticationResponse[].class)[0];
        // false selects authentication parsing, giving the signed data tags.
        Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> signed = tags(auth.assertions[0].assertion, false);
        assertTrue("the assertion is signed with the registered key",
                verifies(publicKey, rawTlv(TlvTag.TAG_UAFV1_SIGNED_DATA, signed), signed.get(TlvTag.TAG_SIGNATURE.value).value));

        // Deregistration names the authenticator by AAID together with the key ID taken from
        // registration.
        String deregistration = "[{\"header\":{" + HEADER + ",\"op\":\"Dereg\"},\"authenticators\":[{\"aaid\":\"" + FINGERPRINT
                + "\",\"keyID\":\"" + keyId + "\"}]}]";
        sdk.deregister(deregistration, new IUafDeregistrationCallback() {
            @Override public void onUafDeregistrationComplete() { events.add("deregistered"); }
            @Override public void onUafDeregistrationFailed(int errorCode, String message) { events.add("deregistration failed " + errorCode + " " + message); }
        });
        await(4);
        assertEquals("deregistered", events.get(3));
        // Deregistering the single key leaves no stored record.
        assertEquals(0, SdkState.getInstance().getSettings().findAll().length);
    }

    /** The tag, length and value of a composite tag, as they stand in the assertion and are signed. */
    public static byte[] rawTlv(TlvTag tag, Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> tags) {
        // The value of the composite tag, which the map must hold.
        byte[] value = tags.get(tag.value).value;
        byte[] raw = new byte[value.length + 4];
        // Tag and length are written low byte first, with only their low 16 bits kept. For
        // example, a 300-byte value gives length bytes 0x2C then 0x01.
        raw[0] = (byte) tag.value;
        raw[1] = (byte) (tag.value >> 8);
        raw[2] = (byte) value.length;
        raw[3] = (byte) (value.length >> 8);
        // The value follows the 4-byte header unchanged, as it stands in the assertion.
        System.arraycopy(value, 0, raw, 4, value.length);
        return raw;
    }
}
