/*
 * Gives each test a prepared Robolectric device and helpers that drive the SDK to its asynchronous
 * answers. device runs before each test: it puts the key store in place, reports an enrolled
 * fingerprint sensor and a secure lock screen, and sets the app's signing certificate from a
 * freshly generated key. removeKeyStore closes any open capture screen and removes the key store
 * afterwards. Subclass callbacks append to the shared events list, and initialise and await poll
 * that list while running the main looper. Tests therefore learn what happened from each event's
 * position.
 */
package com.qualevik.fido.client.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.qualevik.fido.client.sdk.init.LicensedInitConfig;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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
 * The set-up the SDK's tests share: a device with a key store, an enrolled fingerprint sensor, a
 * secure lock screen and the app's signing certificate; the SDK initialised behind the licence
 * check; waiting for its answers and laying a finger on the sensor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedInitConfig.class, instrumentedPackages = "com.qualevik.fido.client.sdk.init")
public abstract class LicensedSdk {

    /**
     * The fingerprint AAID that FidoSdkTest's policy accepts.
     */
    public static final String FINGERPRINT = "D409#0102";
    /**
     * A fragment without braces, spliced into a request's header object next to op.
     */
    public static final String HEADER = "\"upv\":{\"major\":1,\"minor\":0},\"appID\":\"https://bank.example/facets\"";

    protected Application app;
    /**
     * The current capture screen. It is destroyed when another opens and at teardown.
     */
    protected ActivityController<CaptureActivity> screen;
    /**
     * Every reported outcome in arrival order. Tests assert on its indexes, so each entry counts.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void device() throws Exception {
        // Installed before any key store use below, and uninstalled after each test.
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
        // The package info is edited in place through the shadow, so the package manager reports
        // this certificate as the app's signature.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(keyStore.getCertificate("app-signing").getEncoded()) };
    }

    @After
    public void removeKeyStore() {
        // Any open screen is destroyed before the key store goes.
        if (screen != null) screen.pause().stop().destroy();
        AndroidKeyStoreStandIn.uninstall();
    }

    protected ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** The SDK, initialised with these settings (the licence among them). */
    protected IFidoSdk initialise(Bundle config) throws InterruptedException {
        IFidoSdk sdk = FidoSdkFactory.getFidoSdk(app);
        // The licence is added to the test's settings, replacing any licence value already there.
        config.putString("com.qualevik.sdk.license", "test licence");
        // The index the initialise outcome will take, so initialise works after earlier events
        // too.
        int count = events.size();
        sdk.initialise(config, new IUafInitialiseCallback() {
            @Override public void onUafInitialiseComplete() { events.add("initialised"); }
            @Override public void onUafInitialiseFailed(int errorCode, String message) { events.add("init failed " + errorCode + " " + message); }
        });
        await(count + 1);
        assertEquals("initialised", events.get(count));
        return sdk;
    }

    /** Lets background work and posted messages run until this many events were reported. */
    protected void await(int count) throws InterruptedException {
        // Up to 300 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real
        // time for background threads. That is at most 30 s of looper time and about 6 s real.
        for (int i = 0; i < 300 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Fails, with the event list as the message, when the count was missed or exceeded.
        assertEquals(events.toString(), count, events.size());
    }

    /** Opens the capture screen an authenticator started. */
    protected CaptureActivity openCaptureScreen() throws InterruptedException {
        Intent started = null;
        // Polls for the started Intent, since background work may start the screen late.
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("the capture screen starts", started);
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // Any previous screen is closed first, so only one stays open.
        if (screen != null) screen.pause().stop().destroy();
        // The screen is built from the exact Intent that was started, and its lifecycle runs
        // through setup.
        screen = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Opens the capture screen the authenticator started, and lays a matching finger on the sensor. */
    protected void touchSensor() throws InterruptedException {
        openCaptureScreen();
        // Success is reported only after the screen is set up and the looper has idled.
        sensor().authenticationSucceeds();
    }

    protected static String challenge(String text) {
        // URL-safe base64 with no padding or line breaks, using the platform's default charset for
        // the text.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
