/*
 * Pattern factor built on the base authenticator's capture-fragment flow, with separate register
 * and authenticate pattern screens. Enrolled state is two files in enrolment storage,
 * "daon.pattern" and "daon.pattern2", plus a shared-preference counter. isEnrolled accepts either
 * file, while removeEnrolledData, reset and a reverting deregister delete both. Reset and every
 * deregister also drop the counter.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.AuthenticatePatternFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPatternFragment;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;

public class PatternAuthenticator extends AbstractAuthenticator {

	public static final String NAME = "Daon Pattern";
	public static final String ID = "3db50d11-e0a8-4f34-9e49-7eb0399bc7c9";
	public static final String DESCRIPTION = "Daon Pattern Authenticator";
	public static final String VERSION_NAME = "1.1.0.0";
	public static final int VERSION_CODE = 2;

	public PatternAuthenticator(Context context, CaptureFragmentFactory factory) {
		super(context, factory);
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	protected Class<?> getDefaultRegistrationFragment() {
		return RegisterPatternFragment.class;
	}

	@Override
	protected Class<?> getDefaultAuthenticationFragment() {
		return AuthenticatePatternFragment.class;
	}

	@Override
	public Factor getFactor() {
		return Factor.PATTERN;
	}

	@Override
	public Protection getProtection() {
		return Protection.SOFTWARE;
	}

	@Override
	public Bitmap getIcon() {
		// The icon is decoded from the bundled drawable on every call.
		return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_pattern);
	}

	@Override
	protected String[] getEncryptedFilenames() {
		// Unlike the passcode factor, there is no third file, so reset deletes exactly these two.
		return new String[] {"daon.pattern", "daon.pattern2"};
	}

	@Override
	protected void removeEnrolledData() throws Exception {

		Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
		storage.remove("daon.pattern");
		storage.remove("daon.pattern2");
	}

	@Override
	protected boolean isEnrolled() throws Exception {
		Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
		// Either file is enough, so enrolment still holds while one of the two remains.
		return storage.exists("daon.pattern") ||
				storage.exists("daon.pattern2");
	}

	@Override
	public void reset() throws Exception {
		// The parent reset runs first, then the pattern files and the counter are cleared.
		super.reset();
		Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
		storage.remove("daon.pattern");
		storage.remove("daon.pattern2");
		SharedPreference.remove(getContext(), "PREFS_DAON_PatternCounter");
	}

	@Override
	public boolean deregister(String uid, String deviceData, boolean revertEnrolmentStorage) throws Exception {

		if (revertEnrolmentStorage) {
			Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
			storage.remove("daon.pattern");
			storage.remove("daon.pattern2");
		}
		// The counter is cleared even when revertEnrolmentStorage is false and the pattern files
		// stay.
		SharedPreference.remove(getContext(), "PREFS_DAON_PatternCounter");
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
