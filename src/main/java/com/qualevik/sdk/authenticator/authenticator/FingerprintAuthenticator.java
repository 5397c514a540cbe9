/*
 * Fingerprint authenticator built on SilentAuthenticator that supplies fingerprint fragments and
 * controllers and manages the alias of its EC key store entry. The alias comes from shared
 * preferences: a numeric "AuthKeyVersion", else a "df2Mode" flag (probed from the key store once
 * and then cached), else a random UUID stored under "AuthKeyAlias". A silent registration,
 * requested by "silent.registration" or "silent" and honoured only inside register, skips the
 * capture UI, builds an IXAFactor for the alias and registers in the background. Reset and forced
 * deregistration delete the known aliases and the preferences that select them.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.AuthenticateFingerprintFragment;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.capture.RegisterFingerprintFragment;
import com.qualevik.sdk.authenticator.controller.FingerprintCaptureController;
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

public class FingerprintAuthenticator extends SilentAuthenticator {

    /**
     * Set true on entering register and false in the fragment and authenticate entry points;
     * isSilentRegistration reads it, so the silent options take effect only for register.
     */
    private boolean registering;
    /**
     * Options given at construction, read only by getDataStoreType for the platform-API-only
     * setting; may be null.
     */
    private Bundle options2 = null;

    public FingerprintAuthenticator (Context context, CaptureFragmentFactory factory, Bundle options2) {
        super(context, factory);
        this.options2 = options2;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment () {
        return RegisterFingerprintFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment () {
        return AuthenticateFingerprintFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationController() {
        return FingerprintCaptureController.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationController() {
        return FingerprintCaptureController.class;
    }

    @Override
    protected boolean isEnrolled() {
        // Check the registered key
        return IXAFingerprintFactor.hasRegisteredFinger(getContext());
    }

    @Override
    protected ErrorInfo getNoBiometricsError() {
        return new ErrorInfo(1001, getContext().getString(R.string.error_no_prints));
    }

    @Override
    public boolean isSupported() {
        return IXAFingerprintFactor.isSupported(getContext(), getDataStoreType());
    }

    @Override
    public boolean deregister(String id, String credId, boolean forced) throws Exception {
        // A forced deregistration also deletes the stored keys and the alias preferences before
        // the parent deregisters.
        if (forced) {
            createKeyPair();
        }
        // The fingerprint counter preference is removed on every deregistration, forced or not.
        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");
        return super.deregister(id, credId, forced);
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        createKeyPair();
        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");
    }

    /**
     * Removes the unversioned fixed alias, the current alias and the fixed alias with suffix 2,
     * then clears the three preferences that select an alias, so the next getAuthKeyAlias call
     * finds no version or flag.
     */
    private void createKeyPair() throws Exception {
        removeKey2(getContext(), "daon.fingerprint");
        // Read while the preferences still exist; once they are cleared, getAuthKeyAlias would
        // probe the key store and could store a fresh UUID alias instead.
        String aka = getAuthKeyAlias(getContext());
        removeKey2(getContext(), aka);
        // Skips a second removal when the current alias already is the suffix-2 alias.
        if (!aka.equals("daon.fingerprint2")) {
            removeKey2(getContext(), "daon.fingerprint2");
        }

        // Delete remaining preferences
        SharedPreference.remove(getContext(), "AuthKeyVersion");
        SharedPreference.remove(getContext(), "AuthKeyAlias");
        SharedPreference.remove(getContext(), "df2Mode");
    }

    /**
     * Every exception, including failure to obtain the key store, is logged as a warning and
     * swallowed, so callers go on removing the remaining entries.
     */
    protected static void removeKey2 (Context context, String name) throws Exception {
        try {
            getKeyStore2(context).removeKey(name);
        } catch (KeyStoreException ke) {
            // can be invalidated during remove
            // It has failed probably because the OS has already deleted this key.
            Log.w("DAON", "Failed to remove " + name + " probably because it has been invalidated by the OS");
        } catch (Exception ex) {
            // Another error occured.
            Log.w("DAON", "Failed to remove " + name + ". " + ex.getMessage());
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.w("DAON", sw.toString());
        }
    }

    /**
     * Each call builds a new options Bundle asking the factory for an EC key store.
     */
    protected static SecureKeyStore getKeyStore2 (Context context) throws SecurityFactoryException {
        Bundle options = new Bundle();
        options.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.getKeyStoreInstance(context, options);
    }

    @Override
    public Factor getFactor () {
        return Factor.FINGERPRINT;
    }

    @Override
    public Protection getProtection () {
        return Protection.HARDWARE;
    }

    @Override
    public Bitmap getIcon () {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_fingerprint);
    }

    @Override
    public String getDescription () {
        return "Daon Fingerprint Authenticator";
    }

    @Override
    public String getID () {
        return "0749093b-c359-4304-b07d-dc786a76a31a";
    }

    @Override
    public String getName () {
        return "Android Local Biometrics Authenticator";
    }

    @Override
    public String getVersionName () {
        return "1.1.0.0";
    }

    @Override
    public int getVersionCode () {
        return 2;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        return new String[0];
    }

    /**
     * Type is 0 by default, or 256 on API P unless forced. A "com.qualevik.finger.platformApiOnly"
     * value of "true" overrides both with 32.
     */
    private int getDataStoreType() {

        int dataStoreType = 0x0;

        // For example, on API P with forcing off the type becomes 256, but a "true"
        // platform-API-only option below still replaces it with 32.
        if (DeviceInfo.isAPIVersionP() && !Boolean.valueOf(GlobalSettings.getInstance().isForceFingerprintAPIUsage())) {
        	dataStoreType = 256;
        }

        Boolean fingerApiOnly = false;
        if (options2 != null) {
            String strFingerApiOnly = options2.getString("com.qualevik.finger.platformApiOnly");
            // Boolean.valueOf treats any string other than "true" (case-insensitive) as false, so
            // an unknown value keeps the earlier type.
            if (strFingerApiOnly != null)
                fingerApiOnly = Boolean.valueOf(strFingerApiOnly);
        }

        if (fingerApiOnly) {
            dataStoreType = 32;
        }
        return dataStoreType;
    }

    /**
     * Resolves the alias in three steps: a non-zero "AuthKeyVersion" n gives the fixed prefix plus
     * n (3 gives the prefix followed by 3); otherwise a true "df2Mode" gives the suffix-2 alias;
     * otherwise the stored "AuthKeyAlias", created as a new UUID when absent. A stored version of
     * 0 follows the no-version path.
     */
    public static String getAuthKeyAlias(Context ctx) {
        int akv = SharedPreference.getInt(ctx, "AuthKeyVersion");
        if (akv == 0) {
            Log.d("DAON", "No AKV");
            // No AKV
            boolean df2Mode;
            String df2 = SharedPreference.getString(ctx, "df2Mode");
            if (df2 != null) {
                df2Mode = Boolean.parseBoolean(df2);
                Log.d("DAON", "DF2 flag: " + df2Mode);
            } else {
                Log.d("DAON", "No DF2 flag. Flag whether DF2 is present.");

                // Probed only while the flag is unset; the result, or false on any key store
                // error, is written back so later calls skip the probe.
                try {
                    df2Mode = getKeyStore2(ctx).hasKey("daon.fingerprint2");
                } catch (Exception ex) {
                    Log.w("DAON", "Failed to check for daon.fingerprint2 in key store: " + ex.getMessage() + ". Presume key store entry corrupted.");
                    df2Mode = false;
                }

                Log.d("DAON", "Write DF2 flag: " + df2Mode);
                SharedPreference.putString(ctx, "df2Mode", Boolean.toString(df2Mode));
            }

            if (df2Mode) {
                Log.d("DAON", "Return AKA: daon.fingerprint2");
                return "daon.fingerprint2";
            } else {
                String aka = SharedPreference.getString(ctx, "AuthKeyAlias");
                if (aka==null) {
                    // createAuthKeyAlias also writes df2Mode as false and removes AuthKeyVersion,
                    // so later calls keep returning this alias.
                    aka = createAuthKeyAlias(ctx);
                }
                Log.d("DAON", "Return AKA:" + aka);
                return aka;
            }
        } else {
            Log.d("DAON", "AKV found. Return AKA: daon.fingerprint" + akv);
            return "daon.fingerprint" + akv;
        }
    }

    /**
     * Stores a new random UUID alias and sets the preferences so getAuthKeyAlias returns it next
     * time: version removed, df2Mode false. Any key under the previous alias stays in the key
     * store.
     */
    public static String createAuthKeyAlias(Context ctx) {
        //Renew aka
        String aka = UUID.randomUUID().toString();
        Log.d("DAON", "write aka:" + aka);
        SharedPreference.remove(ctx, "AuthKeyVersion");
        SharedPreference.putString(ctx, "df2Mode", Boolean.toString(false));
        SharedPreference.putString(ctx, "AuthKeyAlias", aka);

        return aka;
    }

    @Override
    public void register(String ucopId, Bundle options, AuthenticatorCallback callback) throws Exception {

        registering = true;

        // Silent path: no capture fragment is returned, and the whole registration happens within
        // this call.
        if (isSilentRegistration(options)) {

            // Enrolment storage is updated with the key-store-order extension only while no finger
            // is registered.
            if (!isEnrolled()) {
                StorageUtils.updateEnrolmentStorage(getContext(), getID(), getKeyStoreOrderExtension(options));
            }

            startRegistration2(ucopId, options, callback);

            // Enrolment is checked again after startRegistration2; with no registered finger the
            // request completes with error 1001 and no background registration.
            if (isEnrolled()) {
                // Builds the factor under the current alias before the background registration
                // starts; see getUnlockExtension.
                getUnlockExtension(options);
                registerInBackground();
            } else {
                // No prints enrolled
                complete(true, 1001, getContext().getString(R.string.error_no_prints));
            }

        } else {

            super.register(ucopId, options, callback);
        }
    }

    @Override
    protected CaptureFragment getRegistrationFragment(Class<?> fragmentClass, String ucopId, Bundle options, AuthenticatorCallback callback) throws Exception {
        registering = false;
        return super.getRegistrationFragment(fragmentClass, ucopId, options, callback);
    }

    @Override
    public void authenticate(KeyInfo[] keyList, Bundle options, AuthenticatorCallback callback) throws Exception {
        registering = false;
        super.authenticate(keyList, options, callback);
    }

    @Override
    protected CaptureFragment getAuthenticationFragment(Class<?> fragmentClass, KeyInfo[] keyList, Bundle options, AuthenticatorCallback callback) throws Exception {
        registering = false;
        return super.getAuthenticationFragment(fragmentClass, keyList, options, callback);
    }

    @Override
    protected boolean getReenrollExtension(Bundle options) {
        // isSilentRegistration needs the registering flag, so every request other than a silent
        // register yields true here.
        return !isSilentRegistration(options);
    }

    /**
     * Builds an IXAFactor under the current alias with auth type 92 when "enrollment.invalidate"
     * is "true" or absent, else 28. If the key cannot be recovered, a new UUID alias is stored and
     * the factor is built once more; a second failure propagates.
     */
    private void getUnlockExtension(Bundle options) throws Exception {

        boolean unlock = getBooleanExtra(options, "enrollment.invalidate", true);
        int authType = unlock ? 92 : 28;

        try {
            new IXAFactor(getContext(), getAuthKeyAlias(getContext()), null, authType, null);
        } catch (UnrecoverableKeyException ex) {
            // Base key is no longer available and will not be recreated.
            // Create a new key alias and retry to process the key.
            createAuthKeyAlias(getContext());
            new IXAFactor(getContext(), getAuthKeyAlias(getContext()), null, authType, null);
        }
    }

    private boolean isSilentRegistration(Bundle options) {
        // Silent only inside register and when either option string is "true"; for example,
        // silent="true" during authenticate still gives false.
        return registering && (getBooleanExtra(options, "silent.registration", false) || getBooleanExtra(options, "silent", false));
    }

    /**
     * Reads booleans stored as strings; a null Bundle or a missing key returns def, and any string
     * other than "true" returns false.
     */
    private boolean getBooleanExtra(Bundle options, String key, boolean def) {
        if (options != null) {
            String value = options.getString(key);
            if (value != null) {
                return Boolean.valueOf(value);
            } else {
                return def;
            }
        } else {
            return def;
        }
    }
}
