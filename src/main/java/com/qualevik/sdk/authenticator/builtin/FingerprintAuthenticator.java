/*
 * Provides the fingerprint authenticator: it picks capture fragments and a controller, reports
 * device support and enrolment through the fingerprint factor, and manages the hardware key used
 * to authenticate. The key's alias is resolved through getAuthKeyAlias from a stored version, a
 * cached legacy flag or a random alias kept in shared preferences, and createKey builds the key
 * under that alias. The registering field is set by register and cleared by authenticate and both
 * fragment getters, so isInteractive can tell a silent registration apart from every other call.
 * Deregistering all or resetting removes the keys with clearLegacyKeys and wipes the alias
 * preferences, so the next lookup probes again from scratch.
 */
package com.qualevik.sdk.authenticator.builtin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.capture.AuthenticateFingerprintFragment;
import com.qualevik.sdk.authenticator.capture.RegisterFingerprintFragment;
import com.qualevik.sdk.authenticator.controller.ControllerConfiguration;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.UUID;

public class FingerprintAuthenticator extends BaseAuthenticator {

    /**
     * Options from the constructor; only read by getApiFlags, and may be null.
     */
    private Bundle options;

    /**
     * True only between register and the next authenticate or fragment request; it gates
     * isSilentRegistration.
     */
    private boolean registering;

    public FingerprintAuthenticator(Context context, CaptureFragmentFactory cff, Bundle options) {
        super(context, cff);

        this.options = options;
    }

    /**
     * Removal never throws in practice: every failure is logged and swallowed, so cleanup
     * continues with the remaining aliases. A KeyStoreException is logged as the key having been
     * invalidated by the OS, and any other exception also has its stack trace logged.
     */
    protected static void removeKey2(final Context context, String alias) throws Exception {
        try {
            SecureKeyStore keyStore = getKeyStore(context);
            keyStore.removeKey(alias);
        } catch (KeyStoreException e) {
            Log.w("ACME", "Failed to remove " + alias + " probably because it has been invalidated by the OS");
        } catch (Exception e) {
            Log.w("ACME", "Failed to remove " + alias + ". " + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.w("ACME", sw.toString());
        }
    }

    /**
     * Every call asks the factory for a key store configured with the EC algorithm property.
     */
    protected static SecureKeyStore getKeyStore(Context context) throws SecurityFactoryException {
        Bundle keyProperties = new Bundle();
        keyProperties.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.getKeyStoreInstance(context, keyProperties);
    }

    /**
     * Starts at 0x100 on an API P device unless global settings force fingerprint API usage,
     * otherwise 0. An option "platformApiOnly" whose text parses as true (any case of "true")
     * replaces the value outright with 0x20, whatever the device check produced.
     */
    private int getApiFlags() {
        int flags = DeviceInfo.isAPIVersionP() && !Boolean.valueOf(GlobalSettings.getInstance().isForceFingerprintAPIUsage()) ? 0x100 : 0;

        if (options != null) {
            String apiOnly = options.getString("com.qualevik.finger.platformApiOnly");
            if ((apiOnly != null) && Boolean.valueOf(apiOnly)) {
                flags = 0x20;
            }
        }
        return flags;
    }

    /**
     * Removes the fixed base alias, then the currently resolved alias, then the second legacy
     * alias unless it was the current one, so no alias is removed twice. Resolving the current
     * alias may itself write new preferences, so the three preferences are cleared after the key
     * removals; the next getAuthKeyAlias then starts over.
     */
    private void clearLegacyKeys() throws Exception {
        removeKey2(getContext(), "daon.fingerprint");
        String authKeyAlias = getAuthKeyAlias(getContext());
        removeKey2(getContext(), authKeyAlias);
        if (!authKeyAlias.equals("daon.fingerprint2")) {
            removeKey2(getContext(), "daon.fingerprint2");
        }
        SharedPreference.remove(getContext(), "AuthKeyVersion");
        SharedPreference.remove(getContext(), "AuthKeyAlias");
        SharedPreference.remove(getContext(), "df2Mode");
    }

    private boolean isBiometricApiEnabled() {
        // The SDK parameter defaults to the string "false", so the BiometricApiController is used
        // only when it is set to text parsing as true.
        String enableBiometricApi = AuthenticatorSdk.getInstance().getParameters().getString("com.qualevik.sdk.enableBiometricApiController", "false");
        return Boolean.parseBoolean(enableBiometricApi);
    }

    @Override
    public boolean deregister(String registrationId, String keyID, boolean all) throws Exception {

        // when removing everything, wipe the keys too
        if (all) {
            // Key removal happens before the base deregistration; the fingerprint counter below is
            // cleared whether or not all is set.
            clearLegacyKeys();
        }

        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");

        return super.deregister(registrationId, keyID, all);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateFingerprintFragment.class;
    }

    @Override
    protected Class<?> getDefaultController() {
        if (isBiometricApiEnabled()) {
            return com.qualevik.sdk.authenticator.controller.builtin.BiometricApiController.class;
        }
        return com.qualevik.sdk.authenticator.controller.builtin.FingerprintController.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterFingerprintFragment.class;
    }

    @Override
    public Factor getFactor() {
        return Factor.FINGERPRINT;
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_fingerprint);
	}

    @Override
    protected ErrorInfo getNoBiometricsError() {
        String message = getContext().getString(R.string.error_no_prints);
        // Same code 1001 and message that a silent registration publishes when no finger is
        // enrolled.
        return new ErrorInfo(1001, message);
    }

    @Override
    public Protection getProtection() {
        return Protection.HARDWARE;
    }

    @Override
    protected boolean isEnrolled() {
        // Enrolment is the device having a registered finger, not any stored SDK data.
        return IXAFingerprintFactor.hasRegisteredFinger(getContext());
    }

    @Override
    public boolean isSupported() {
        return IXAFingerprintFactor.isSupported(getContext(), getApiFlags());
    }

    @Override
    public void reset() throws Exception {
        super.reset();

        clearLegacyKeys();

        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");
    }

    @Override
    public String authenticate(KeyInfo[] key0, Bundle params, AuthenticatorCallback callback) throws Exception {
        // Cleared so that a pending registration flag cannot make this authentication look silent.
        registering = false;
        return super.authenticate(key0, params, callback);
    }

    @Override
    protected Fragment getAuthenticationFragment(String registrationId, Class<?> cls, Class<?> controllerCls, KeyInfo[] keyInfo, Bundle params, ControllerConfiguration.AuthenticationMode authMode, AuthenticatorCallback callback) throws Exception {
        registering = false;
        return super.getAuthenticationFragment(registrationId, cls, controllerCls, keyInfo, params, authMode, callback);
    }

    @Override
    protected Fragment getRegistrationFragment(String registrationId, Class<?> cls, Class<?> controllerCls, String userID, Bundle params, ControllerConfiguration.AuthenticationMode mode, AuthenticatorCallback callback) throws Exception {
        registering = false;
        return super.getRegistrationFragment(registrationId, cls, controllerCls, userID, params, mode, callback);
    }

    private boolean isSilentRegistration(Bundle params) {
        // Silent only while registering and when either "silent.registration" or "silent" parses
        // as true; outside register this always yields false, so isInteractive returns true.
        boolean isSilentRegistration = registering && (
                getBooleanOption(params, "silent.registration", false) ||
                        getBooleanOption(params, "silent", false));
        return isSilentRegistration;
    }

    @Override
    protected boolean isInteractive(Bundle params) {
        return !isSilentRegistration(params);
    }

    @Override
    public String register(String registrationID, Bundle params, AuthenticatorCallback callback) throws Exception {
        // Must be set before the check below, since isSilentRegistration reads this field.
        registering = true;
        if (isSilentRegistration(params)) {
            // Enrolment storage is updated only when the check reports no enrolled finger.
            if (!isEnrolled()) {
                StorageUtils.updateEnrolmentStorage(getContext(), getID(), getKeyStoreOrderExtension(params));
            }
            setRegistrationMode(registrationID, params, callback);
            // Checked again after the mode is set; with a finger the key is created and the mode
            // completed, otherwise the no-prints error (code 1001) is published instead, and the
            // instance id is returned in both cases.
            if (isEnrolled()) {
                createKey(params);
                completeMode();
            } else {
                String message = getContext().getString(R.string.error_no_prints);
                publishResult(true, 1001, message);
            }
            return getUniqueInstanceId();
        } else {
            return super.register(registrationID, params, callback);
        }
    }

    private void createKey(Bundle params) throws Exception {
        int flags;
        // Option "enrollment.invalidate" defaults to true, giving flags 92; an explicit "false"
        // gives 28.
        boolean invalidate = getBooleanOption(params, "enrollment.invalidate", true);
        if (invalidate) {
            flags = 92;
        } else {
            flags = 28;
        }
        try {
            new IXAFactor(getContext(), FingerprintAuthenticator.getAuthKeyAlias(getContext()),
                    null, flags, null);
        } catch (UnrecoverableKeyException e) {
            // An unrecoverable key gets a fresh random alias and exactly one retry; a second
            // failure propagates to the caller.
            FingerprintAuthenticator.createAuthKeyAlias(getContext());
            new IXAFactor(getContext(), FingerprintAuthenticator.getAuthKeyAlias(getContext()),
                    null, flags, null);
        }
    }

    /**
     * Values are read as strings and parsed with Boolean.valueOf, so "TRUE" gives true, "yes"
     * gives false, and a missing key or null bundle gives the default.
     */
    private boolean getBooleanOption(Bundle params, String property, boolean defaultValue) {
        if (null != params) {
            String val = params.getString(property);
            return null != val ? Boolean.valueOf(val) : defaultValue;
        }
        return defaultValue;
    }

    @Override
    public String getDescription() {
        return "Acme Fingerprint Authenticator";
    }

    @Override
    public String getID() {
        return "0749093b-c359-4304-b07d-dc786a76a31a";
    }

    @Override
    public String getName() {
        return "Android Local Biometrics Authenticator";
    }

    @Override
    protected String[] getEncryptedFilenames() {
        return new String[]{};
    }

    /**
     * Clearing the version and writing df2Mode as "false" steer getAuthKeyAlias to the random
     * alias stored here; without both, the version branch or the legacy alias would take
     * precedence.
     */
    public static String createAuthKeyAlias(Context context) {
        String value = UUID.randomUUID().toString();
        Log.d("ACME", "write aka:" + value);
        SharedPreference.remove(context, "AuthKeyVersion");
        SharedPreference.putString(context, "df2Mode", "false");
        SharedPreference.putString(context, "AuthKeyAlias", value);
        return value;
    }

    public static String getAuthKeyAlias(Context context) {
        // A non-zero version wins outright: version 3 yields the base prefix with "3" appended,
        // and no other preference is consulted.
        int authKeyVersion = SharedPreference.getInt(context, "AuthKeyVersion");
        String alias = "daon.fingerprint" + authKeyVersion;
        if (authKeyVersion == 0) {
            Log.d("ACME", "No AKV");
            boolean df2Mode;
            String df2ModeStr = SharedPreference.getString(context, "df2Mode");
            // The cached flag is trusted when present, so the key store is probed at most once
            // until the flag is removed.
            if (df2ModeStr != null) {
                df2Mode = Boolean.parseBoolean(df2ModeStr);
                Log.d("ACME", "DF2 flag: " + df2Mode);
            } else {
                Log.d("ACME", "No DF2 flag. Flag whether DF2 is present.");
                try {
                    df2Mode = getKeyStore(context).hasKey("daon.fingerprint2");
                } catch (Exception e) {
                    Log.w("ACME", "Failed to check for daon.fingerprint2 in key store: " + e.getMessage() + ". Presume key store entry corrupted.");
                    // An unreadable key store is recorded as no legacy key, which sends lookup to
                    // the random alias.
                    df2Mode = false;
                }
                Log.d("ACME", "Write DF2 flag: " + df2Mode);
                SharedPreference.putString(context, "df2Mode", Boolean.toString(df2Mode));
            }
            if (df2Mode) {
                alias = "daon.fingerprint2";
                Log.d("ACME", "Return AKA: " + alias);
            } else {
                // With no stored alias one is created and persisted, so repeated calls return the
                // same value until the preferences are cleared.
                alias = SharedPreference.getString(context, "AuthKeyAlias");
                if (alias == null) {
                    alias = createAuthKeyAlias(context);
                }
                Log.d("ACME", "Return AKA:" + alias);
            }
        } else {
            Log.d("ACME", "AKV found. Return AKA: " + alias);
        }
        return alias;
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersionName() {
        return "1.1.0.0";
    }

}
