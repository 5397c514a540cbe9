/*
 * Extends the silent flow so that registration and authentication also produce one-time password
 * data. Registration may first set up enrolment storage, then starts the parent's registration
 * state, merges OtpProvider output into the parent's result bundle, and leaves key-pair creation
 * to the parent's background thread. Authentication checks the held keys, adds a transaction OTP
 * and completes. The file "daon.otp.data" marks enrolment and is removed on reset and on a
 * reverting deregister. When "otpTransactionUI" is true, authentication goes through the base
 * capture-fragment path with OOTPFragment.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.capture.OOTPFragment;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.otp.OtpProvider;
import com.qualevik.sdk.authenticator.util.BundleUtils;

public class OtpAuthenticator extends SilentAuthenticator {

    public static final String NAME = "Daon Offline OTP";
    public static final String ID = "c9c8b326-1238-11e8-b642-0ed5f89f718b";
    public static final String DESCRIPTION = "Daon Offline OTP Authenticator";
    public static final String VERSION_NAME = "1.0.0.0";
    public static final int VERSION_CODE = 1;

    public OtpAuthenticator(Context context, CaptureFragmentFactory factory) {
        super(context, factory);
    }

    @Override
    public Protection getProtection() {
        return Protection.SOFTWARE;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return OOTPFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return OOTPFragment.class;
    }

    @Override
    public Factor getFactor() {
        return Factor.OTP;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        return new String[] {"daon.otp.data"};
    }

    @Override
    protected boolean isEnrolled() throws Exception {
        // Enrolment is judged only by whether the single file listed in getEncryptedFilenames
        // exists.
        Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        return storage.exists("daon.otp.data");
    }

    @Override
    public boolean deregister(String uid, String deviceData, boolean revertEnrolmentStorage) throws Exception {

        // The OTP file is deleted only when reverting, and before the parent deregister runs.
        if (revertEnrolmentStorage) {
            Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
            storage.remove("daon.otp.data");
        }
        return super.deregister(uid, deviceData, revertEnrolmentStorage);
    }

    @Override
    public void reset() throws Exception {
        // The parent reset runs first, and the OTP file is deleted after it.
        super.reset();
        Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        storage.remove("daon.otp.data");
    }

    @Override
    public void register(String alias, Bundle options, AuthenticatorCallback callback) throws Exception {

        // Checked before startRegistration2, so only a first registration sets up enrolment
        // storage, using the key store order from the options.
        if (!isEnrolled()) {
            // Update Enrolment Storage for first registration
            StorageUtils.updateEnrolmentStorage(getContext(), getID(), getKeyStoreOrderExtension(options));
        }
        // This must come before getResultBundle because it creates the fresh bundle; the OTP
        // entries would otherwise go into an earlier flow's bundle, or into none at all.
        startRegistration2(alias, options, callback);
        // Create the OTP before the key pair
        Bundle otpBundle = new OtpProvider().generateOtp(getContext(), getID(), options);
        // The OTP entries sit in the result bundle that complete later saves as "extensions",
        // alongside the key store details written by createKeyPair.
        getResultBundle().putAll(otpBundle);
        // Registration always takes the silent path here, because this method never reads the UI
        // flag.
        registerInBackground();
    }

    @Override
    public void authenticate(final Authenticator.KeyInfo[] keys, Bundle options, AuthenticatorCallback callback) throws Exception {

        // Unlike register, authenticate honours the flag; the parent authenticate reads the same
        // overridden flag and so passes on to the base capture flow.
        if (getReenrollExtension(options)) {
            super.authenticate(keys, options, callback);
        } else {
            startAuthentication2(keys, options, callback);
            // Without a held key, startAuthentication2 has already reported the failure.
            if (authenticatedKeys == null) {
                return;
            }
            // The transaction OTP is generated only after at least one requested key is confirmed
            // as held.
            Bundle otpBundle = new OtpProvider().generateOtpForTransaction(getContext(), getID(), options, null);
            getResultBundle().putAll(otpBundle);
            // Reports success, with the held keys, through the main thread.
            complete(false, 0, null);
        }
    }

    @Override
    protected boolean getReenrollExtension(Bundle options) {
        // Replaces the parent's "ui" key, so this option also decides whether cancel is forwarded.
        return BundleUtils.getBoolean(options, "otpTransactionUI", false);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getVersionName() {
        return VERSION_NAME;
    }

    @Override
    public int getVersionCode() {
        return VERSION_CODE;
    }
}
