/*
 * Drives the authenticator library the way the FIDO SDK does. Before each test it clears
 * StorageUtils' static defaultStorage, sets up the fingerprint and keyguard shadows, installs
 * AndroidKeyStoreStandIn, and blocks until AuthenticatorSdk reports its initialisation. Each test
 * calls register or authenticate on one factor and drives the CaptureActivity that was started, by
 * typing, drawing or sensor callbacks. It then waits for the Outcome event count while pumping the
 * main looper. Registered keys are checked by signing a message and verifying it with the exported
 * public key. The lockout, re-enrol, silent, OTP and SRP tests also check the error codes or
 * extras those paths produce.
 */
package com.qualevik.sdk.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.KeyInfo;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.android.controller.ActivityController;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * Drives the authenticators as the FIDO SDK does: initialise the SDK, register a key through the
 * capture screen, authenticate with it and sign with the key.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorSdkTest {

    private Application app;
    /**
     * Keeps the controller of the open capture screen so it can be destroyed before another opens
     * and after the test.
     */
    private ActivityController<CaptureActivity> screen;

    /** Records what an authenticator reports. */
    static class Outcome implements Authenticator.AuthenticatorCallback {
        final List<String> events = new ArrayList<>();
        String key;
        String[] keys;
        int errorCode;
        Bundle attempt;

        @Override public void onRegisterComplete(Authenticator authenticator, String key) { this.key = key; events.add("registered"); }
        @Override public void onAuthenticateComplete(Authenticator authenticator, String[] keyID) { keys = keyID; events.add("authenticated"); }
        @Override public void onFailed(Authenticator authenticator, int errCode, String errMsg) { errorCode = errCode; events.add("failed " + errCode); }
        @Override public void onVerificationAttemptFailed(Authenticator authenticator, Bundle extras) { attempt = extras; events.add("attempt failed"); }
    }

    @Before
    public void initialiseSdk() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // Nulls the static defaultStorage field by reflection so state held there by an earlier
        // test in the same JVM is not carried over.
        Field storage = StorageUtils.class.getDeclaredField("defaultStorage");
        storage.setAccessible(true);
        storage.set(null, null);
        // The sensor, enrolment and keyguard states are set before initialisation so they are
        // already in place whenever the SDK reads them.
        ShadowFingerprintManager sensor = fingerprintSensor();
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        // The one-slot array lets the anonymous callback pass its Throwable out. Either callback
        // releases the latch.
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        AuthenticatorSdk.getInstance().initialize(app, new Bundle(), new AuthenticatorSdk.InitializeCallback() {
            @Override public void onAuthenticatorSdkInitSuccess() { done.countDown(); }
            @Override public void onAuthenticatorSdkInitFailure(Throwable t) { failure[0] = t; done.countDown(); }
        });
        // Fails if neither callback fires within 20 seconds. A reported failure is rethrown as the
        // cause of an AssertionError.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    @After
    public void removeKeyStore() {
        // The screen is destroyed before the key store is uninstalled.
        if (screen != null) screen.pause().stop().destroy();
        AndroidKeyStoreStandIn.uninstall();
    }

    private ShadowFingerprintManager fingerprintSensor() {
        // Shadow.extract gives the Robolectric shadow of the fingerprint manager, which the tests
        // use to report sensor failures and successes.
        return Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** Opens the capture screen the authenticator started. */
    private CaptureActivity openScreen() {
        // Takes the activity most recently started through the application and requires it to be
        // the capture screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        // Idling runs the work the screen posted during setup, so its views are ready for input.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Lets background work and posted messages run until the outcome has this many events. */
    private void await(Outcome outcome, int events) throws InterruptedException {
        // Up to 200 rounds of 100 ms looper time and a 20 ms real sleep. The final check needs
        // exactly this count, so an extra event also fails, and the message lists the events.
        for (int i = 0; i < 200 && outcome.events.size() < events; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(outcome.events.toString(), events, outcome.events.size());
    }

    private static void type(CaptureActivity activity, int field, String text) {
        EditText edit = activity.findViewById(field);
        edit.setText(text);
        // The Enter key-up is what submits the field.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static void draw(PatternCollect view, int... points) {
        // Points 1 to 9 run row by row over a 3 by 3 grid of cells sized to the view's shorter
        // side. Point 6, for example, is column (6-1)%3 = 2 and row (6-1)/3 = 1, which gives x =
        // 2.5 cells and y = 1.5 cells. The first point is sent as a down, the last as an up, and
        // the rest as moves.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        for (int i = 0; i < points.length; i++) {
            float x = ((points[i] - 1) % 3 + 0.5f) * cell, y = ((points[i] - 1) / 3 + 0.5f) * cell;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    private static PatternCollect patternView(CaptureActivity activity) {
        View layout = activity.findViewById(R.id.layout);
        // The pattern view is taken as the first child of the capture layout.
        return (PatternCollect) ((android.view.ViewGroup) layout).getChildAt(0);
    }

    /** The authenticator signs with the registered key, and the signature verifies with its public key. */
    private static void assertSignsWithRegisteredKey(Authenticator authenticator, String key) throws Exception {
        byte[] message = "server challenge".getBytes();
        byte[] signature = authenticator.sign(key, message);
        // getPublicKey returns X.509-encoded EC key bytes, and the verifier uses the
        // authenticator's own algorithm name so it matches the signing side.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(authenticator.getPublicKey(key)));
        Signature verifier = Signature.getInstance(authenticator.getAlgorithm());
        verifier.initVerify(publicKey);
        verifier.update(message);
        assertTrue(verifier.verify(signature));
    }

    private static Bundle extensions(String... pairs) {
        Bundle bundle = new Bundle();
        // Arguments are read as key and value pairs. An odd count would index past the end of the
        // array.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return bundle;
    }

    /** Enrols the passcode 2580 while registering "passcode-key" with it. */
    private Authenticator registeredPasscode(Outcome outcome) throws Exception {
        Authenticator passcode = AuthenticatorFactory.getAuthenticator(Factor.PASSCODE);
        passcode.register("passcode-key", extensions(), outcome);
        // Only the confirm field gets Enter, so the pin is set directly and submission happens on
        // confirm.
        CaptureActivity activity = openScreen();
        ((EditText) activity.findViewById(R.id.pin)).setText("2580");
        type(activity, R.id.confirm, "2580");
        // The single event is "registered".
        await(outcome, 1);
        return passcode;
    }

    @Test
    public void theSdkListsItsBuiltInAuthenticators() {
        // The order of the list matters here, not just its contents.
        assertEquals(Arrays.asList(Factor.PASSCODE, Factor.FINGERPRINT, Factor.PATTERN, Factor.SILENT, Factor.OTP),
                AuthenticatorFactory.getSupportedAuthenticators());
        // Only the passcode factor has an ADOS variant.
        assertEquals(Arrays.asList(Factor.PASSCODE), AuthenticatorFactory.getSupportedAdosAuthenticators());
    }

    @Test
    public void aPasscodeRegistersThenAuthenticatesAndSigns() throws Exception {
        Outcome outcome = new Outcome();
        Authenticator passcode = registeredPasscode(outcome);
        assertEquals("passcode-key", outcome.key);

        passcode.authenticate(new KeyInfo[]{new KeyInfo("passcode-key")}, extensions(), outcome);
        type(openScreen(), R.id.pin, "2580");
        await(outcome, 2);
        assertArrayEquals(new String[]{"passcode-key"}, outcome.keys);
        assertSignsWithRegisteredKey(passcode, "passcode-key");
    }

    @Test
    public void wrongPasscodesCountAttemptsAndTheConfiguredCountLocks() throws Exception {
        Outcome outcome = new Outcome();
        Authenticator passcode = registeredPasscode(outcome);

        KeyInfo[] keys = {new KeyInfo("passcode-key")};
        // With a limit of 3, the first wrong passcode leaves attemptsRemaining at 3 - 1 = 2.
        passcode.authenticate(keys, extensions("lock.max.attempts", "3"), outcome);
        CaptureActivity activity = openScreen();
        type(activity, R.id.pin, "1111");
        await(outcome, 2);
        assertEquals(2, outcome.attempt.getInt("attemptsRemaining"));
        type(activity, R.id.pin, "1112");
        type(activity, R.id.pin, "1113");
        // Five events: "registered", three failed attempts, and the lock error "failed 7".
        await(outcome, 5);
        assertEquals(Arrays.asList("registered", "attempt failed", "attempt failed", "attempt failed", "failed 7"), outcome.events);
        assertEquals("TEMPORARY", outcome.attempt.getString("lockStatus"));
        assertTrue(passcode.isLocked());

        // While the authenticator is locked, authenticate reports 7 before returning, so the event
        // is read without waiting.
        passcode.authenticate(keys, extensions(), outcome);
        assertEquals("failed 7", outcome.events.get(5));
    }

    @Test
    public void aResetKeyOpensEnrolmentOnceAndTheSameKeyAgainDoesNot() throws Exception {
        Outcome outcome = new Outcome();
        Authenticator passcode = registeredPasscode(outcome);

        KeyInfo[] keys = {new KeyInfo("passcode-key")};
        // The first call with a new reenroll value starts the capture screen and adds no event.
        passcode.authenticate(keys, extensions("reenroll", "reset-1"), outcome);
        assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Reusing the same reenroll value fails at once with 1001 and starts no screen.
        passcode.authenticate(keys, extensions("reenroll", "reset-1"), outcome);
        assertEquals(Arrays.asList("registered", "failed 1001"), outcome.events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPatternRegistersThenAWrongOneCountsAndTheRightOneAuthenticates() throws Exception {
        Authenticator pattern = AuthenticatorFactory.getAuthenticator(Factor.PATTERN);
        Outcome outcome = new Outcome();
        pattern.register("pattern-key", extensions(), outcome);
        PatternCollect view = patternView(openScreen());
        // The pattern is drawn twice, for enrolment and for confirmation.
        draw(view, 1, 2, 3, 6, 9);
        draw(view, 1, 2, 3, 6, 9);
        await(outcome, 1);
        assertEquals("pattern-key", outcome.key);

        pattern.authenticate(new KeyInfo[]{new KeyInfo("pattern-key")}, extensions(), outcome);
        view = patternView(openScreen());
        // A wrong pattern on the same view counts as one failed attempt and leaves the screen open
        // for the right one.
        draw(view, 1, 4, 7, 8);
        await(outcome, 2);
        assertEquals("attempt failed", outcome.events.get(1));
        draw(view, 1, 2, 3, 6, 9);
        await(outcome, 3);
        assertArrayEquals(new String[]{"pattern-key"}, outcome.keys);
        assertSignsWithRegisteredKey(pattern, "pattern-key");
    }

    @Test
    public void aFingerprintMatchRegistersAndSignsAndANonMatchIsRefused() throws Exception {
        Authenticator finger = AuthenticatorFactory.getAuthenticator(Factor.FINGERPRINT);
        Outcome outcome = new Outcome();
        finger.register("finger-key", extensions(), outcome);
        openScreen();
        // A non-matching finger during registration reports a failed attempt but does not end
        // registration, so the next success still registers.
        fingerprintSensor().authenticationFails();
        await(outcome, 1);
        assertEquals("attempt failed", outcome.events.get(0));
        fingerprintSensor().authenticationSucceeds();
        await(outcome, 2);
        assertEquals("finger-key", outcome.key);

        finger.authenticate(new KeyInfo[]{new KeyInfo("finger-key")}, extensions(), outcome);
        openScreen();
        fingerprintSensor().authenticationSucceeds();
        await(outcome, 3);
        assertArrayEquals(new String[]{"finger-key"}, outcome.keys);
        assertSignsWithRegisteredKey(finger, "finger-key");
    }

    @Test
    public void silentRegistrationThenAuthenticationOnTheCaptureScreenSigns() throws Exception {
        Authenticator silent = AuthenticatorFactory.getAuthenticator(Factor.SILENT);
        Outcome outcome = new Outcome();
        silent.register("silent-key", extensions(), outcome);
        await(outcome, 1);
        assertEquals("silent-key", outcome.key);

        // "ui" set to true opens the capture screen, but no input is needed to finish.
        silent.authenticate(new KeyInfo[]{new KeyInfo("silent-key")}, extensions("ui", "true"), outcome);
        openScreen();
        await(outcome, 2);
        assertArrayEquals(new String[]{"silent-key"}, outcome.keys);
        assertSignsWithRegisteredKey(silent, "silent-key");

        // An unregistered key fails with 2005. The extra second of looper time makes the exact
        // list check catch any late event.
        silent.authenticate(new KeyInfo[]{new KeyInfo("absent-key")}, extensions(), outcome);
        await(outcome, 3);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("registered", "authenticated", "failed 2005"), outcome.events);
    }

    @Test
    public void anOtpRegistersWithTheServerKeyThenGivesATransactionOtp() throws Exception {
        // Creates the server's EC key in AndroidKeyStore. Its certificate, in URL-safe Base64
        // inside a JSON array, becomes the ootpKeyChain extension.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder("otp-server",
                android.security.keystore.KeyProperties.PURPOSE_SIGN).build());
        generator.generateKeyPair();
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String chain = "[\"" + android.util.Base64.encodeToString(keyStore.getCertificate("otp-server").getEncoded(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP) + "\"]";

        Authenticator otp = AuthenticatorFactory.getAuthenticator(Factor.OTP);
        Outcome outcome = new Outcome();
        otp.register("otp-key", extensions("ootpKeyChain", chain), outcome);
        await(outcome, 1);
        // Registration publishes otp.ecdhPubKeyFormat in the authenticator's extensions.
        assertEquals("257", otp.getExtensions().getString("otp.ecdhPubKeyFormat"));

        // With the transaction UI on, a screen opens. The result is an eight-digit otpValue, with
        // transactionData echoed back.
        otp.authenticate(new KeyInfo[]{new KeyInfo("otp-key")}, extensions("otpTransactionUI", "true", "transactionData", "pay 10"), outcome);
        openScreen();
        await(outcome, 2);
        assertArrayEquals(new String[]{"otp-key"}, outcome.keys);
        assertTrue(otp.getExtensions().getString("otpValue"), otp.getExtensions().getString("otpValue").matches("[0-9]{8}"));
        assertEquals("pay 10", otp.getExtensions().getString("transactionData"));

        otp.authenticate(new KeyInfo[]{new KeyInfo("absent-key")}, extensions(), outcome);
        await(outcome, 3);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("registered", "authenticated", "failed 2005"), outcome.events);
    }

    @Test
    public void anSrpPasscodeEnrolsSilentlyWithAVerifierThatOnlyTheServerCanRead() throws Exception {
        // The test plays the server side. Its RSA public key is passed as "dek", and it keeps the
        // private key to read what the authenticator encrypts.
        java.security.KeyPairGenerator rsa = java.security.KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        java.security.KeyPair dek = rsa.generateKeyPair();
        java.math.BigInteger salt = new java.math.BigInteger(64, new java.security.SecureRandom());
        // The enrolment inputs are the passcode, the identity "user", a random 64-bit salt, and
        // the 1024-bit group with its common generator from the SRP-6 library.
        Bundle extras = extensions("silent", "true", "ados.mode", "enrol", "value", "2580", "I", "user", "H", "H1",
                "g", com.nimbusds.srp6.SRP6CryptoParams.g_common.toString(), "s", base64(salt), "N", base64(com.nimbusds.srp6.SRP6CryptoParams.N_1024));
        extras.putByteArray("dek", dek.getPublic().getEncoded());

        AdosAuthenticator srp = AuthenticatorFactory.getAdosAuthenticator(Factor.PASSCODE);
        Outcome outcome = new Outcome();
        srp.register("srp-key", extras, outcome);
        await(outcome, 1);
        assertEquals("srp-key", outcome.key);

        // The capture extras carry an RSA-wrapped AES key (capture.cdek), the IV (capture.iv) and
        // the ciphertext (capture.data), all in URL-safe Base64.
        Bundle capture = srp.getExtensions();
        assertEquals("CDEM1", capture.getString("capture.schemeId"));
        javax.crypto.Cipher unwrap = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        unwrap.init(javax.crypto.Cipher.UNWRAP_MODE, dek.getPrivate());
        java.security.Key session = unwrap.unwrap(fromUrl(capture.getString("capture.cdek")), "AES", javax.crypto.Cipher.SECRET_KEY);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, session, new javax.crypto.spec.IvParameterSpec(fromUrl(capture.getString("capture.iv"))));
        // The decrypted bytes are read as a SecureMessageData, and its content is a deflated JSON
        // payload.
        byte[] message = new com.qualevik.sdk.crypto.ados.SecureMessageData(aes.doFinal(fromUrl(capture.getString("capture.data")))).getContent();
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(message);
        byte[] json = new byte[4096];
        // inflate returns the number of bytes written, so the payload is only that prefix of the
        // 4096-byte buffer.
        String payload = new String(json, 0, inflater.inflate(json));

        // Recomputes the verifier with the same group, SHA-256 and SrpXRoutine. The decrypted
        // payload must be exactly {"v":...} holding that value.
        com.nimbusds.srp6.SRP6VerifierGenerator verifier = new com.nimbusds.srp6.SRP6VerifierGenerator(
                new com.nimbusds.srp6.SRP6CryptoParams(com.nimbusds.srp6.SRP6CryptoParams.N_1024, com.nimbusds.srp6.SRP6CryptoParams.g_common, "SHA-256"));
        verifier.setXRoutine(new com.qualevik.sdk.authenticator.srp.SrpXRoutine());
        assertEquals("{\"v\":\"" + base64(verifier.generateVerifier(salt, "user", "2580")) + "\"}", payload);
    }

    private static String base64(java.math.BigInteger value) {
        // Standard Base64 without line breaks, applied to the bytes BigIntegerUtils produces. The
        // salt, the group and the expected verifier are all encoded this way.
        return android.util.Base64.encodeToString(com.nimbusds.srp6.BigIntegerUtils.bigIntegerToBytes(value), android.util.Base64.NO_WRAP);
    }

    private static byte[] fromUrl(String value) {
        // Decodes the URL-safe Base64 used by the capture extras.
        return android.util.Base64.decode(value, android.util.Base64.URL_SAFE);
    }
}
