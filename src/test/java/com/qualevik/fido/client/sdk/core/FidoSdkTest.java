package com.qualevik.fido.client.sdk.core;

import static com.qualevik.fido.client.sdk.core.FidoTestDevice.keyId;
import static com.qualevik.fido.client.sdk.core.FidoTestDevice.policy;
import static com.qualevik.fido.client.sdk.core.FidoTestDevice.request;
import static com.qualevik.fido.client.sdk.core.FidoTestDevice.signed;
import static com.qualevik.fido.client.sdk.core.FidoTestDevice.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.init.LicensedInitConfig;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Registration, authentication and deregistration through the SDK with its embedded fingerprint
 * authenticator, behind the licence check: the server's requests in, the responses checked as the
 * server would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedInitConfig.class, instrumentedPackages = "com.qualevik.fido.client.sdk.init")
public class FidoSdkTest {

    static final String FINGERPRINT = "D409#0102";

    private FidoTestDevice device;
    private List<String> events;

    @Before
    public void device() throws Exception {
        device = new FidoTestDevice();
        events = device.events;
    }

    @After
    public void removeKeyStore() {
        device.remove();
    }

    /** Opens the capture screen the authenticator started, and lays a matching finger on the sensor. */
    private void touchSensor() throws InterruptedException {
        device.open(CaptureActivity.class);
        device.sensor().authenticationSucceeds();
    }

    @Test
    public void aFingerprintRegistersAuthenticatesAndDeregisters() throws Exception {
        final String[] response = new String[1];
        IFidoSdk sdk = device.initialise();

        sdk.register(request("Reg", "registration challenge", "\"username\":\"alice\"," + policy(FINGERPRINT)), new IUafRegistrationExCallback() {
            @Override public void onUafRegistrationComplete(String message) { response[0] = message; events.add("registered"); }
            @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators authenticators) { }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { }
        });
        touchSensor();
        device.await(2);
        assertEquals("registered", events.get(1));

        RegistrationResponse reg = new Gson().fromJson(response[0], RegistrationResponse[].class)[0];
        Map<Integer, TlvValue> krd = tags(reg.assertions[0].assertion, true);
        assertEquals(FINGERPRINT, new String(krd.get(TlvTag.TAG_AAID.value).value));
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;
        assertTrue("the attestation signs the key registration data", signed(publicKey, TlvTag.TAG_UAFV1_KRD, krd));
        String keyId = keyId(krd);
        sdk.notifyUafResult(response[0], (short) 1200);

        sdk.authenticate(request("Auth", "authentication challenge", policy(FINGERPRINT)), new AuthenticationCallback() {
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onUafAuthenticationComplete(String message) { response[0] = message; events.add("authenticated"); }
            @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error); }
        });
        touchSensor();
        device.await(3);
        assertEquals("authenticated", events.get(2));

        AuthenticationResponse auth = new Gson().fromJson(response[0], AuthenticationResponse[].class)[0];
        assertTrue("the assertion is signed with the registered key",
                signed(publicKey, TlvTag.TAG_UAFV1_SIGNED_DATA, tags(auth.assertions[0].assertion, false)));

        String deregistration = "[{\"header\":{" + FidoTestDevice.HEADER + ",\"op\":\"Dereg\"},\"authenticators\":[{\"aaid\":\"" + FINGERPRINT
                + "\",\"keyID\":\"" + keyId + "\"}]}]";
        sdk.deregister(deregistration, new IUafDeregistrationCallback() {
            @Override public void onUafDeregistrationComplete() { events.add("deregistered"); }
            @Override public void onUafDeregistrationFailed(int errorCode, String message) { events.add("deregistration failed " + errorCode + " " + message); }
        });
        device.await(4);
        assertEquals("deregistered", events.get(3));
        assertEquals(0, SdkState.getInstance().getSettings().findAll().length);
    }
}
