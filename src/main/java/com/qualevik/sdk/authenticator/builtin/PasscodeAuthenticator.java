/*
 * Provides the passcode authenticator, whose enrolment lives in two possible files in its
 * enrolment storage, with a third for weak codes. It is enrolled when either passcode file exists,
 * and both are removed together by removeEnrolledData, a full deregistration and reset. A
 * shared-preference passcode counter is cleared on every deregistration and on reset, while reset
 * also removes the weak codes file. The device check reports it as supported everywhere.
 */
package com.qualevik.sdk.authenticator.builtin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.AuthenticatePasscodeFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeFragment;
import com.qualevik.sdk.authenticator.controller.builtin.PasscodeController;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;

public class PasscodeAuthenticator
        extends AbstractAuthenticator {

    public PasscodeAuthenticator(Context context, CaptureFragmentFactory cff) {
        super(context, cff);
    }

    @Override
    public boolean deregister(String registrationId, String keyID, boolean all) throws Exception {
        if (all) {
            // Only a full deregistration deletes both passcode files; a partial one leaves them.
            Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
            storage.remove("daon.passcode");
            storage.remove("daon.passcode2");
        }
        // The counter is cleared on every deregistration, full or not, before the base class runs.
        SharedPreference.remove(getContext(), "PREFS_DAON_PasscodeCounter");
        return super.deregister(registrationId, keyID, all);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticatePasscodeFragment.class;
    }

    @Override
    protected Class<?> getDefaultController() {
        return PasscodeController.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterPasscodeFragment.class;
    }

    @Override
    public Factor getFactor() {
        return Factor.PASSCODE;
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_pin);
	}

    @Override
    public Protection getProtection() {
        return Protection.SOFTWARE;
    }

    @Override
    protected boolean isEnrolled() throws Exception {
        Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        // Either file alone counts as enrolled, so the older and newer storage names are both
        // accepted.
        return storage.exists("daon.passcode") || storage.exists("daon.passcode2");
    }

    @Override
    protected void removeEnrolledData() throws Exception {
        Storage enrolmentStorage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        enrolmentStorage.remove("daon.passcode");
        enrolmentStorage.remove("daon.passcode2");
   }

    @Override
    public boolean isSupported() {
        // Needs no device hardware, so it reports support unconditionally.
        return true;
    }

    @Override
    public void reset() throws Exception {
        // The base reset runs first; the files and counter are removed afterwards.
        super.reset();

        Storage enrolmentStorage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        enrolmentStorage.remove("daon.passcode");
        enrolmentStorage.remove("daon.passcode2");
        // Removed on reset only; deregistration and removeEnrolledData leave the weak codes file
        // in place.
        enrolmentStorage.remove("weak.codes");

        SharedPreference.remove(getContext(), "PREFS_DAON_PasscodeCounter");
    }

    @Override
    protected String[] getEncryptedFilenames() {
        // Lists both passcode files and the weak codes file.
        String[] filenames = {"daon.passcode", "daon.passcode2", "weak.codes"};
        return filenames;
    }

    @Override
    public String getDescription() {
        return "Acme Passcode Authenticator";
    }

    @Override
    public String getID() {
        return "f152a4f9-20c0-48e5-83a8-4b844317e99c";
    }

    @Override
    public String getName() {
        return "Acme Passcode";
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
