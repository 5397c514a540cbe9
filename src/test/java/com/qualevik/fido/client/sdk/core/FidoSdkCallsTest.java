/*
 * Covers the SDK calls other than register and authenticate: discovery, registration lookups,
 * policy checks, key validity, lock and reenrol, one-time passwords, resets, device status and the
 * locator. Each test works on registrations it makes itself. aliceRegistered initialises the SDK
 * into the sdk field and registers alice's passcode and then her silent authenticator, leaving
 * three events; this is why later awaits start at four. Asynchronous answers are recorded as
 * strings in the shared events list by Checks or Otp and compared by position, while synchronous
 * answers are asserted directly.
 */
package com.qualevik.fido.client.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.state.Key;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.R;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The SDK's calls beyond registration and authentication, answered from what a test registered:
 * alice's passcode and silent authenticator under the bank's app ID. The authenticators' time source
 * reads Robolectric's clock, so the OTP test moves the device's time.
 */
@Config(instrumentedPackages = "com.qualevik.sdk.authenticator.time")
public class FidoSdkCallsTest extends LicensedSdk {

    /**
     * AAIDs used in policies and lookups.
     */
    static final String PASSCODE = "D409#0302", PATTERN = "D409#0502", SILENT = "D409#0602", OTP = "D409#0801";
    /**
     * The appID that HEADER carries, so lookups by APP find registrations made with HEADER.
     */
    static final String APP = "https://bank.example/facets";

    /**
     * Assigned through initialise at the start of each test, before any other call.
     */
    private IFidoSdk sdk;

    /**
     * A policy whose single accepted set names only the given AAID.
     */
    private static String policy(String aaid) {
        return "{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}";
    }

    /**
     * Sets the text, then sends only an Enter key-up to that field. No key-down is sent.
     */
    private static void type(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        edit.setText(text);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Registers the user with the authenticator as the server's request asks, choosing the passcode 2580 on its screen. */
    private void register(String header, String username, String aaid) throws InterruptedException {
        // The index of the event this registration will add, so the helper works however many
        // events came before.
        int count = events.size();
        sdk.register("[{\"header\":{" + header + ",\"op\":\"Reg\"},\"challenge\":\"" + challenge("registration challenge")
                + "\",\"username\":\"" + username + "\",\"policy\":" + policy(aaid) + "}]", new IUafRegistrationExCallback() {
            @Override public void onUafRegistrationComplete(String message) { events.add("registered"); }
            @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators authenticators) { }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { }
        });
        // Only the passcode AAID gets a screen here. Every other AAID, OTP included, is simply
        // awaited.
        if (aaid.equals(PASSCODE)) {
            Activity screen = openCaptureScreen();
            ((EditText) screen.findViewById(R.id.pin)).setText("2580");
            // The pin field only gets its text. Enter goes to the confirm field alone.
            type(screen, R.id.confirm, "2580");
        }
        await(count + 1);
        assertEquals("registered", events.get(count));
    }

    /** The SDK with alice's passcode and silent authenticator registered for the bank. */
    private void aliceRegistered(Bundle config) throws InterruptedException {
        // After this call and both registrations, events holds initialised, registered,
        // registered.
        sdk = initialise(config);
        register(HEADER, "alice", PASSCODE);
        register(HEADER, "alice", SILENT);
    }

    /**
     * Joins each AAID with + when registered and - when not, for example "D409#0302+ D409#0602-".
     * trim drops the final space. Every element is cast to AuthenticatorReg, so any other type
     * throws.
     */
    private static String aaids(Authenticator[] authenticators) {
        StringBuilder list = new StringBuilder();
        for (Authenticator authenticator : authenticators) {
            list.append(authenticator.getAaid()).append(((AuthenticatorReg) authenticator).isRegistered() ? "+ " : "- ");
        }
        return list.toString().trim();
    }

    /** Records the answers of the asynchronous checks. */
    private class Checks implements IUafDiscoverCallback, IUafCheckPolicyCallback, IUafCheckForRegistrationsCallback, IUafDeregistrationCallback {
        @Override public void onUafDiscoverComplete(DiscoveryData data) { events.add("discovered " + aaids(data.getAvailableAuthenticators())); }
        @Override public void onUafDiscoverFailed(int errorCode, String message) { events.add("discovery failed " + errorCode); }
        @Override public void onUafCheckPolicyComplete() { events.add("policy met"); }
        @Override public void onUafCheckPolicyFailed(int errorCode, String message) { events.add("policy failed " + errorCode); }
        @Override public void onUafCheckForRegistrationsComplete(AuthenticatorReg[] registrations) { events.add("registrations " + aaids(registrations)); }
        @Override public void onUafCheckForRegistrationsFailed(int errorCode, String message) { events.add("registrations failed " + errorCode); }
        @Override public void onUafDeregistrationComplete() { events.add("reset"); }
        @Override public void onUafDeregistrationFailed(int errorCode, String message) { events.add("reset failed " + errorCode); }
    }

    /**
     * An authentication request under HEADER whose policy accepts only aaid.
     */
    private String authenticationRequest(String aaid) {
        return "[{\"header\":{" + HEADER + ",\"op\":\"Auth\"},\"challenge\":\"" + challenge("authentication challenge") + "\",\"policy\":" + policy(aaid) + "}]";
    }

    @Test
    public void discoveryAndLookupsAnswerFromTheRegistrations() throws Exception {
        aliceRegistered(new Bundle());
        Checks checks = new Checks();

        sdk.discover(checks);
        await(4);
        // Discovery lists every authenticator the SDK offers. Only the two that alice registered
        // are marked +.
        assertEquals("discovered D409#0102- D409#0302+ D409#0502- D409#0801- D409#0602+", events.get(3));

        // isRegistered needs app, user and AAID to all match. A different user or AAID gives
        // false.
        assertTrue(sdk.isRegistered(APP, "alice", PASSCODE));
        assertFalse(sdk.isRegistered(APP, "bob", PASSCODE));
        assertFalse(sdk.isRegistered(APP, "alice", PATTERN));
        assertEquals("D409#0302+", aaids(sdk.getMatchingAuthenticatorList(APP, "alice", policy(PASSCODE))));
        // For bob, the passcode still matches the policy but is marked unregistered. Only the
        // first set returned is checked.
        assertEquals("D409#0302-", aaids(sdk.getMatchingAuthenticators(APP, "bob", policy(PASSCODE))[0]));
        assertTrue(sdk.isSdkAuthenticator(SILENT));
        assertEquals(3, sdk.checkForUnsupportedAuthenticators(new String[] { PASSCODE, SILENT }).length);

        sdk.checkForRegistrations("alice", APP, policy(SILENT), checks);
        await(5);
        sdk.checkForRegistrations("alice", APP, policy(PATTERN), checks);
        await(6);
        sdk.checkPolicy(authenticationRequest(SILENT), checks);
        await(7);
        // An AAID that no discovered authenticator has. Its failure code is asserted below.
        sdk.checkPolicy(authenticationRequest("D409#FFFF"), checks);
        await(8);
        // Events 4 to 7, one per awaited call, in the order the calls were made.
        assertEquals("[registrations D409#0602+, registrations D409#0502-, policy met, policy failed 5]", events.subList(4, 8).toString());
        // The same request with the protocol major version changed from 1 to 9 fails with a
        // different code from the unknown AAID.
        sdk.checkPolicy(authenticationRequest(SILENT).replace("\"major\":1", "\"major\":9"), checks);
        await(9);
        assertEquals("policy failed 4", events.get(8));
    }

    @Test
    public void keysAreValidWhileTheirSigningKeysLast() throws Exception {
        aliceRegistered(new Bundle());
        List<String> keyAliases = new ArrayList<>();
        // Each key ID is decoded to the key store alias, so the test can delete the signing keys
        // behind the SDK's back.
        for (Key key : sdk.getKeys(APP, "alice")) {
            assertTrue(key.isValid());
            keyAliases.add(UafMessageUtils.uafDecodeKeyId(key.getKeyId()));
        }
        assertEquals(2, keyAliases.size());
        // Counts the keys of every user under the app, and only alice has any.
        assertEquals(2, sdk.getKeys(APP).size());
        assertEquals(0, sdk.getKeys(APP, "bob").size());
        assertTrue(sdk.hasValidKeys(APP, "alice"));

        // The device's key store loses the signing keys (as when the lock screen is removed).
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(keyAliases.get(0));
        // One surviving signing key is enough for hasValidKeys to stay true.
        assertTrue(sdk.hasValidKeys(APP, "alice"));
        keyStore.deleteEntry(keyAliases.get(1));
        assertFalse(sdk.hasValidKeys(APP, "alice"));
        // The app-wide check also turns false once alice's keys are gone, since she is the only
        // user.
        assertFalse(sdk.hasValidKeys(APP));
        assertFalse(sdk.getKeys(APP, "alice").get(0).isValid());
    }

    @Test
    public void aPasscodeLockedByAWrongAttemptIsUnlockedAndReenrolled() throws Exception {
        aliceRegistered(new Bundle());
        // The server allows one attempt; a wrong passcode locks the authenticator.
        sdk.authenticate(authenticationRequest(PASSCODE).replace("\"op\":\"Auth\"", "\"op\":\"Auth\",\"exts\":[{\"id\":"
                + "\"com.qualevik.passcode.lock.max.attempts\",\"data\":\"1\",\"fail_if_unknown\":false}]"), new AuthenticationCallback() {
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onUafAuthenticationComplete(String message) { events.add("authenticated"); }
            @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error.getCode()); }
        });
        // A wrong passcode on the only attempt ends in a lockout failure as the fourth event, not
        // in a retry.
        type(openCaptureScreen(), R.id.pin, "1111");
        await(4);
        assertEquals("authentication failed " + Error.USER_LOCKOUT.getCode(), events.get(3));
        // The lock is per authenticator, so the silent one stays unlocked.
        assertEquals(IFidoSdk.LockStatus.Locked, sdk.getLockStatus(PASSCODE));
        assertEquals(IFidoSdk.LockStatus.Unlocked, sdk.getLockStatus(SILENT));

        sdk.unlock(APP, "alice", PASSCODE);
        assertEquals(IFidoSdk.LockStatus.Unlocked, sdk.getLockStatus(PASSCODE));
        sdk.reenrol("alice", APP, PASSCODE);
        // Both are counted on alice's key, for the server to see in her next assertion.
        com.qualevik.fido.client.sdk.keys.KeyRecord key = SdkState.getInstance().getSettings().findByAaidAppIdAndUsername(PASSCODE, APP, "alice")[0];
        assertEquals(1, key.getUnlockCounter());
        assertEquals(1, key.getReenrolCounter());
    }

    /** Records the one-time passwords generated. */
    private class Otp extends AuthenticationCallback implements OOTPGenerationCallback {
        @Override public void onOtpGenerated(String otp, String transactionData, Authenticator[] authenticators, Bundle extras) { events.add(otp + " " + transactionData); }
        @Override public void onUafAuthenticationFailed(Error error) { events.add("otp failed " + error.getCode()); }
        @Override public void onUafAuthenticationComplete(String message) { }
        @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
    }

    /**
     * Returns the new event's text: the OTP, a space, then the transaction data, which is "null"
     * when none was set. SignWithOTP needs the capture screen opened, but IdentifyWithOTP is
     * awaited without one.
     */
    private String generate(IFidoSdk.OOTPGenerationMode mode) throws InterruptedException {
        int count = events.size();
        sdk.generateOOTP(new OOTPGenerationParams.Builder().setAppID(APP).setUsername("alice").setMode(mode).build(), new Otp());
        if (mode == IFidoSdk.OOTPGenerationMode.SignWithOTP) openCaptureScreen();
        await(count + 1);
        return events.get(count);
    }

    @Test
    public void aOneTimePasswordChangesWithTimeAndTransaction() throws Exception {
        Bundle config = new Bundle();
        sdk = initialise(config);
        // The server's key, whose certificate chain comes with the registration, with the policy and time step for OTPs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        // A key generated in the test key store. Its certificate goes into the registration as the
        // server's chain.
        generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder("otp-server",
                android.security.keystore.KeyProperties.PURPOSE_SIGN).build());
        generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The \" sequences in the source become \" in the string, so the chain is a JSON array
        // nested inside the extension's data string. It holds one URL-safe base64 certificate with
        // no line breaks.
        String chain = "[\\\"" + android.util.Base64.encodeToString(keyStore.getCertificate("otp-server").getEncoded(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP) + "\\\"]";
        // Three extensions: the key chain, an OTP policy naming only the OTP authenticator, and a
        // 60-second time step.
        register(HEADER + ",\"exts\":[{\"id\":\"com.qualevik.otp.ootpKeyChain\",\"data\":\"" + chain + "\",\"fail_if_unknown\":false},"
                + "{\"id\":\"com.qualevik.otp.ootpPolicy\",\"data\":\"[[{\\\"aaid\\\":[\\\"" + OTP + "\\\"]}]]\",\"fail_if_unknown\":false},"
                + "{\"id\":\"com.qualevik.otp.ootpTimeStep\",\"data\":\"60\",\"fail_if_unknown\":false}]", "alice", OTP);

        // Start at the beginning of a 60 second step.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(sdk.getOOTPTimeToLive()));
        // 60 means a whole step remains, so the generations that follow fall within one step.
        assertEquals(60, sdk.getOOTPTimeToLive());
        String first = generate(IFidoSdk.OOTPGenerationMode.IdentifyWithOTP);
        assertTrue(first, first.matches("[0-9]{8} null"));
        // The same mode within one step gives the same OTP.
        assertEquals(first, generate(IFidoSdk.OOTPGenerationMode.IdentifyWithOTP));

        // The app's settings give the OTP authenticator the transaction to sign.
        config.putString("com.qualevik.otp.transactionData", "pay 10 to bob");
        // Generation sees data put into the Bundle given to initialise even after initialisation.
        String signed = generate(IFidoSdk.OOTPGenerationMode.SignWithOTP);
        assertTrue(signed, signed.matches("[0-9]{8} pay 10 to bob"));
        // Signing a transaction changes the digits, and so does a different transaction.
        assertNotEquals(first.substring(0, 8), signed.substring(0, 8));
        config.putString("com.qualevik.otp.transactionData", "pay 20 to bob");
        assertNotEquals(signed.substring(0, 8), generate(IFidoSdk.OOTPGenerationMode.SignWithOTP).substring(0, 8));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // One full step later, the identifying OTP changes.
        assertNotEquals(first, generate(IFidoSdk.OOTPGenerationMode.IdentifyWithOTP));
    }

    @Test
    public void eachResetRemovesTheRegistrationsItNames() throws Exception {
        aliceRegistered(new Bundle());
        // After this and the next registration, events holds five entries, so the first reset
        // awaits six.
        register(HEADER, "bob", SILENT);
        // Registered without an app ID, under the app's own facet ID.
        register("\"upv\":{\"major\":1,\"minor\":0}", "carol", SILENT);
        Checks checks = new Checks();

        // Resets only bob's registration under the app. Alice's two keys remain.
        sdk.reset(APP, "bob", checks);
        await(6);
        assertEquals(2, sdk.getKeys(APP).size());
        assertTrue(sdk.isRegistered(APP, "alice", SILENT));
        // The app-wide reset leaves carol's record, which is filed under the facet ID rather than
        // APP, so one record remains.
        sdk.reset(APP, checks);
        await(7);
        assertEquals(0, sdk.getKeys(APP).size());
        assertEquals(1, SdkState.getInstance().getSettings().findAll().length);
        // With no app or user named, the reset clears every stored record.
        sdk.reset(checks);
        await(8);
        assertEquals("[reset, reset, reset]", events.subList(5, 8).toString());
        assertEquals(0, SdkState.getInstance().getSettings().findAll().length);
    }

    @Test
    public void theLocatorGoesLiveWithAFixAndTheStatusDescribesTheDevice() throws Exception {
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.friendlyName", "alice's phone");
        sdk = initialise(config);
        // ANDROID_ID is set after initialise, yet getStatus returns it, so the status reads it
        // when asked.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Bundle status = sdk.getStatus();
        assertEquals("a1b2c3d4", status.getString(IFidoSdk.SDK_STATUS_DEVICE_ID));
        assertEquals("alice's phone", status.getString(IFidoSdk.SDK_STATUS_NAME));
        assertEquals(SdkState.getInstance().getUserName(), status.getString(IFidoSdk.SDK_STATUS_APP_ID));
        assertEquals("2.5", status.getString(IFidoSdk.SDK_STATUS_SDK_VERSION));

        // Both fine-location permission and an enabled GPS provider are in place before
        // startLocator.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sdk.startLocator(new ILocationListener() {
            @Override public void onLocationServiceLive() { events.add("live"); }
        });
        // A fix stamped with the current time reaches the locator and brings the live event as the
        // second entry.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        await(2);
        assertEquals("live", events.get(1));
        // A second start with a null listener still returns true while the locator runs.
        assertTrue(sdk.startLocator(null));

        sdk.stopLocator();
        // Stopping removes every location listener the SDK had registered.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
