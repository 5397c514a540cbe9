package com.qualevik.fido.client.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.init.LicensedInitConfig;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * Registration, authentication and deregistration through the SDK with its embedded fingerprint
 * authenticator, behind the licence check: the server's requests in, the responses checked as the
 * server would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedInitConfig.class, instrumentedPackages = "com.qualevik.fido.client.sdk.init")
public class FidoSdkTest {

    static final String FINGERPRINT = "D409#0102";
    static final String POLICY = "{\"accepted\":[[{\"aaid\":[\"" + FINGERPRINT + "\"]}]]}";
    static final String HEADER = "\"upv\":{\"major\":1,\"minor\":0},\"appID\":\"https://bank.example/facets\"";

    private Application app;
    private ActivityController<CaptureActivity> screen;
    private final List<String> events = new ArrayList<>();

    @Before
    public void device() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = sensor();
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // The app's signing certificate, from which the SDK derives its facet ID.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder("app-signing",
                android.security.keystore.KeyProperties.PURPOSE_SIGN).build());
        generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(keyStore.getCertificate("app-signing").getEncoded()) };
    }

    @After
    public void removeKeyStore() {
        if (screen != null) screen.pause().stop().destroy();
        AndroidKeyStoreStandIn.uninstall();
    }

    private ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** Lets background work and posted messages run until this many events were reported. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(events.toString(), count, events.size());
    }

    /** Opens the capture screen the authenticator started, and lays a matching finger on the sensor. */
    private void touchSensor() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the capture screen starts", started);
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        sensor().authenticationSucceeds();
    }

    private static String challenge(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> tags(String assertion, boolean registration) throws Exception {
        TlvDocument document = new TlvParser().parse(new TlvInput(Base64.decode(assertion, Base64.URL_SAFE)), registration);
        return document.getTags();
    }

    public static boolean verifies(byte[] publicKey, byte[] signedData, byte[] signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedData);
        return verifier.verify(signature);
    }

    @Test
    public void aFingerprintRegistersAuthenticatesAndDeregisters() throws Exception {
        final String[] response = new String[1];
        IFidoSdk sdk = FidoSdkFactory.getFidoSdk(app);

        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.license", "test licence");
        sdk.initialise(config, new IUafInitialiseCallback() {
            @Override public void onUafInitialiseComplete() { events.add("initialised"); }
            @Override public void onUafInitialiseFailed(int errorCode, String message) { events.add("init failed " + errorCode + " " + message); }
        });
        await(1);
        assertEquals("initialised", events.get(0));

        String registration = "[{\"header\":{" + HEADER + ",\"op\":\"Reg\"},\"challenge\":\"" + challenge("registration challenge")
                + "\",\"username\":\"alice\",\"policy\":" + POLICY + "}]";
        sdk.register(registration, new IUafRegistrationExCallback() {
            @Override public void onUafRegistrationComplete(String message) { response[0] = message; events.add("registered"); }
            @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators authenticators) { }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { }
        });
        touchSensor();
        await(2);
        assertEquals("registered", events.get(1));

        RegistrationResponse reg = new Gson().fromJson(response[0], RegistrationResponse[].class)[0];
        Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> krd = tags(reg.assertions[0].assertion, true);
        assertEquals(FINGERPRINT, new String(krd.get(TlvTag.TAG_AAID.value).value));
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;
        assertTrue("the attestation signs the key registration data",
                verifies(publicKey, rawTlv(TlvTag.TAG_UAFV1_KRD, krd), krd.get(TlvTag.TAG_SIGNATURE.value).value));
        String keyId = Base64.encodeToString(krd.get(TlvTag.TAG_KEYID.value).value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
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
        Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> signed = tags(auth.assertions[0].assertion, false);
        assertTrue("the assertion is signed with the registered key",
                verifies(publicKey, rawTlv(TlvTag.TAG_UAFV1_SIGNED_DATA, signed), signed.get(TlvTag.TAG_SIGNATURE.value).value));

        String deregistration = "[{\"header\":{" + HEADER + ",\"op\":\"Dereg\"},\"authenticators\":[{\"aaid\":\"" + FINGERPRINT
                + "\",\"keyID\":\"" + keyId + "\"}]}]";
        sdk.deregister(deregistration, new IUafDeregistrationCallback() {
            @Override public void onUafDeregistrationComplete() { events.add("deregistered"); }
            @Override public void onUafDeregistrationFailed(int errorCode, String message) { events.add("deregistration failed " + errorCode + " " + message); }
        });
        await(4);
        assertEquals("deregistered", events.get(3));
        assertEquals(0, SdkState.getInstance().getSettings().findAll().length);
    }

    /** The tag, length and value of a composite tag, as they stand in the assertion and are signed. */
    public static byte[] rawTlv(TlvTag tag, Map<Integer, com.qualevik.fido.client.sdk.tlv.TlvValue> tags) {
        byte[] value = tags.get(tag.value).value;
        byte[] raw = new byte[value.length + 4];
        raw[0] = (byte) tag.value;
        raw[1] = (byte) (tag.value >> 8);
        raw[2] = (byte) value.length;
        raw[3] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, raw, 4, value.length);
        return raw;
    }
}
