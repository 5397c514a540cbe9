package com.qualevik.fido.client.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.EditText;

import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * Test code only: the phone a FIDO SDK test runs on (key store stand-in, a fingerprint sensor with
 * an enrolled finger, a secure lock screen, the app's signing certificate), the SDK initialised
 * behind the licence check (with {@code @Config(shadows = LicensedInitConfig.class, ...)}), the
 * screens the SDK starts, and the server's reading of what the SDK answers.
 */
public class FidoTestDevice {

    public static final String HEADER = "\"upv\":{\"major\":1,\"minor\":0},\"appID\":\"https://bank.example/facets\"";

    public final Application app = RuntimeEnvironment.getApplication();
    /** What the callbacks of a test reported, in order. */
    public final List<String> events = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    public FidoTestDevice() throws Exception {
        AndroidKeyStoreStandIn.install();
        sensor().setIsHardwareDetected(true);
        sensor().setHasEnrolledFingerprints(true);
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

    /** Closes the screens the test opened and takes the key store stand-in out again. */
    public void remove() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        AndroidKeyStoreStandIn.uninstall();
    }

    public ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** The SDK, initialised with the test licence and the given settings (key, value, ...). */
    public IFidoSdk initialise(String... settings) throws InterruptedException {
        IFidoSdk sdk = FidoSdkFactory.getFidoSdk(app);
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.license", "test licence");
        for (int i = 0; i < settings.length; i += 2) config.putString(settings[i], settings[i + 1]);
        sdk.initialise(config, new IUafInitialiseCallback() {
            @Override public void onUafInitialiseComplete() { events.add("initialised"); }
            @Override public void onUafInitialiseFailed(int errorCode, String message) { events.add("init failed " + errorCode + " " + message); }
        });
        await(events.size() + 1);
        assertEquals("initialised", events.get(events.size() - 1));
        return sdk;
    }

    /** Lets background work and posted messages run until this many events were reported. */
    public void await(int count) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(events.toString(), count, events.size());
    }

    /** Opens the next screen that was started, which must be of this type. */
    public <T extends Activity> T open(Class<T> type) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(type.getSimpleName() + " starts", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, started).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Types the text into the field and presses enter, as the user does. */
    public static void type(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** A server's UAF request: its operation, challenge and the rest of its body. */
    public static String request(String op, String challenge, String body) {
        return "[{\"header\":{" + HEADER + ",\"op\":\"" + op + "\"},\"challenge\":\""
                + Base64.encodeToString(challenge.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "\"," + body + "}]";
    }

    public static String policy(String... aaids) {
        StringBuilder accepted = new StringBuilder();
        for (String aaid : aaids) accepted.append(accepted.length() == 0 ? "" : ",").append("[{\"aaid\":[\"").append(aaid).append("\"]}]");
        return "\"policy\":{\"accepted\":[" + accepted + "]}";
    }

    public static Map<Integer, TlvValue> tags(String assertion, boolean registration) throws Exception {
        return new TlvParser().parse(new TlvInput(Base64.decode(assertion, Base64.URL_SAFE)), registration).getTags();
    }

    public static String keyId(Map<Integer, TlvValue> tags) {
        return Base64.encodeToString(tags.get(TlvTag.TAG_KEYID.value).value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static boolean verifies(byte[] publicKey, byte[] signedData, byte[] signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedData);
        return verifier.verify(signature);
    }

    /** The tag, length and value of a composite tag, as they stand in the assertion and are signed. */
    public static byte[] rawTlv(TlvTag tag, Map<Integer, TlvValue> tags) {
        byte[] value = tags.get(tag.value).value;
        byte[] raw = new byte[value.length + 4];
        raw[0] = (byte) tag.value;
        raw[1] = (byte) (tag.value >> 8);
        raw[2] = (byte) value.length;
        raw[3] = (byte) (value.length >> 8);
        System.arraycopy(value, 0, raw, 4, value.length);
        return raw;
    }

    /** The assertion's signature verifies with the public key under the tag that it signs. */
    public static boolean signed(byte[] publicKey, TlvTag signedTag, Map<Integer, TlvValue> tags) throws Exception {
        return verifies(publicKey, rawTlv(signedTag, tags), tags.get(TlvTag.TAG_SIGNATURE.value).value);
    }
}
