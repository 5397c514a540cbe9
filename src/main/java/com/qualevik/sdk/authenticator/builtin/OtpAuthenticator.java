/*
 * Provides the offline OTP authenticator, whose enrolment is a single data file in its enrolment
 * storage. Registration always runs without UI: it prepares storage, sets registration mode,
 * merges what the OTP processor's register returns into the result data and completes the mode.
 * Authentication shows UI only when the "otpTransactionUI" parameter is true; otherwise the
 * processor runs directly and a result is published at once.
 */
package com.qualevik.sdk.authenticator.builtin;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.capture.OOTPFragment;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.otp.OtpProcessor;
import com.qualevik.sdk.authenticator.util.BundleUtils;

public class OtpAuthenticator extends BaseAuthenticator {

	public OtpAuthenticator(Context context, CaptureFragmentFactory cff) {
		super(context, cff);
	}

    @Override
    protected boolean isInteractive(Bundle params) {
        // Missing parameter means false, so authentication defaults to the non-interactive path.
        return BundleUtils.getBoolean(params, "otpTransactionUI", false);
    }

	@Override
	public String authenticate(KeyInfo[] key0, Bundle params, AuthenticatorCallback callback) throws Exception {
        if (isInteractive(params)) {
            return super.authenticate(key0, params, callback);
        }
        else {
            // The mode must be set before the processor runs and before results are added and
            // published.
            setAuthenticationMode(key0, params, callback);

            getResultData().putAll(new OtpProcessor().authenticate(
                    getContext(),
                    getID(),
                    params,
                    null));
            // Published with code 0 and no message once the processor's data has been merged in.
            publishResult(false, 0, null);

            return getUniqueInstanceId();
        }
    }

    @Override
    public boolean deregister(String registrationId, String keyID, boolean all) throws Exception {
        if (all) {
            // Only a full deregistration removes the OTP data file; that file's presence is what
            // isEnrolled reports.
            StorageUtils.getEnrolmentStorage(getContext(), getID()).remove("daon.otp.data");
        }
        return super.deregister(registrationId, keyID, all);
    }

	@Override
	protected Class<?> getDefaultAuthenticationFragment() {
		return OOTPFragment.class;
	}

	@Override
	protected Class<?> getDefaultController() {
		return com.qualevik.sdk.authenticator.controller.builtin.OtpController.class;
	}

	@Override
	protected Class<?> getDefaultRegistrationFragment() {
		return OOTPFragment.class;
	}

	@Override
	public Factor getFactor() {
		return Factor.OTP;
	}

    @Override
    public String getID() {
        return "c9c8b326-1238-11e8-b642-0ed5f89f718b";
    }

    @Override
    public String getDescription() {
        return "Acme Offline OTP Authenticator";
    }

    @Override
    public String getName() {
        return "Acme Offline OTP";
    }



	@Override
	public Protection getProtection() {
		return Protection.SOFTWARE;
	}

	@Override
	protected boolean isEnrolled() throws Exception {
		return StorageUtils.getEnrolmentStorage(getContext(), getID()).exists("daon.otp.data");
	}

    @Override
    public String register(String registrationId, Bundle params, AuthenticatorCallback callback) throws Exception {
        // Storage is prepared only for a first enrolment; re-registering keeps the current storage
        // settings.
        if (!isEnrolled()) {
            StorageUtils.updateEnrolmentStorage(getContext(), getID(), getKeyStoreOrderExtension(params));
        }
        setRegistrationMode(registrationId, params, callback);

        getResultData().putAll(new OtpProcessor().register(
                getContext(),
                getID(),
                params));
        completeMode();

        return getUniqueInstanceId();
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        StorageUtils.getEnrolmentStorage(getContext(), getID()).remove("daon.otp.data");
    }

    @Override
    protected String[] getEncryptedFilenames() {
        // The OTP data file is the single file listed here.
        String[] filenames = {"daon.otp.data"};
        return filenames;
    }

    @Override
	public int getVersionCode() {
		return 1;
	}

	@Override
	public String getVersionName() {
		return "1.0.0.0";
	}
	
	
	
}
