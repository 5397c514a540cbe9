/*
 * Passcode factor built on the base authenticator's capture-fragment flow, with separate screens
 * for registration and authentication. Enrolled state lives in enrolment storage under two
 * passcode file names, with a third encrypted file "weak.codes" and a shared-preference counter
 * kept alongside. isEnrolled accepts either passcode file, and removeEnrolledData and a reverting
 * deregister delete both of them. Reset also clears "weak.codes", and both reset and every
 * deregister drop the counter.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.AuthenticatePasscodeFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeFragment;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;

public class PasscodeAuthenticator extends AbstractAuthenticator {

	public static final String NAME = "Daon Passcode";
	public static final String ID = "f152a4f9-20c0-48e5-83a8-4b844317e99c";
	public static final String DESCRIPTION = "Daon Passcode Authenticator";
	public static final String VERSION_NAME = "1.1.0.0";
	public static final int VERSION_CODE = 2;

	public PasscodeAuthenticator(Context context, CaptureFragmentFactory factory) {
		super(context, factory);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	protected Class<?> getDefaultRegistrationFragment() {
		return RegisterPasscodeFragment.class;
	}

	@Override
	protected Class<?> getDefaultAuthenticationFragment() {
		return AuthenticatePasscodeFragment.class;
	}

	@Override
	public Factor getFactor() {
		return Factor.PASSCODE;
	}

	@Override
	public Protection getProtection() {
		return Protection.SOFTWARE;
	}

	@Override
	public Bitmap getIcon() {
		// The icon is decoded from the bundled drawable on every call.
		return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_pin);
	}

	@Override
	protected String[] getEncryptedFilenames() {
		// Three names are listed here, but only reset removes "weak.codes"; removeEnrolledData and
		// deregister delete the two passcode files and keep it.
		return new String[] {"daon.passcode", "daon.passcode2", "weak.codes"};
	}

	@Override
	protected void removeEnrolledData() throws Exception {

		Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
		storage.remove("daon.passcode");
		storage.remove("daon.passcode2");
	}

	@Override
	protected boolean isEnrolled() throws Exception {
		Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
		// Either file is enough, so enrolment still holds while one of the two remains.
		return storage.exists("daon.passcode") ||
				storage.exists("daon.passcode2");
	}

	@Override
	public void reset() throws Exception {
		// The parent reset runs first, then the files and the attempt counter are cleared.
		super.reset();
		Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
		storage.remove("daon.passcode");
		storage.remove("daon.passcode2");
		storage.remove("weak.codes");
		SharedPreference.remove(getContext(), "PREFS_DAON_PasscodeCounter");
	}

	@Override
	public boolean deregister(String uid, String deviceData, boolean revertEnrolmentStorage) throws Exception {

		if (revertEnrolmentStorage) {
			Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
			storage.remove("daon.passcode");
			storage.remove("daon.passcode2");
		}
		// The counter is cleared even when revertEnrolmentStorage is false and the passcode files
		// stay.
		SharedPreference.remove(getContext(), "PREFS_DAON_PasscodeCounter");
		return super.deregister(uid, deviceData, revertEnrolmentStorage);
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
