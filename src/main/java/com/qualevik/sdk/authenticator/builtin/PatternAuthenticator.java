/*
 * Provides the pattern authenticator, whose enrolment lives in two possible files in its enrolment
 * storage. It is enrolled when either file exists, and both are removed together by
 * removeEnrolledData, a full deregistration and reset. A shared-preference pattern counter is
 * cleared on every deregistration and on reset, and support is reported on every device. Its
 * capture UI and checking are delegated to the pattern fragments and PatternController.
 */
package com.qualevik.sdk.authenticator.builtin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.capture.AuthenticatePatternFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPatternFragment;
import com.qualevik.sdk.authenticator.controller.builtin.PatternController;
import com.qualevik.sdk.authenticator.data.Storage;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;

public class PatternAuthenticator
        extends AbstractAuthenticator {

    public PatternAuthenticator(Context context, CaptureFragmentFactory cff) {
        super(context, cff);
    }

    @Override
    public boolean deregister(String registrationId, String keyID, boolean all) throws Exception {
        if (all) {
            // Only a full deregistration deletes both pattern files; a partial one leaves them.
            Storage storage = StorageUtils.getEnrolmentStorage(getContext(), getID());
            storage.remove("daon.pattern");
            storage.remove("daon.pattern2");
        }
        // The counter is cleared on every deregistration, full or not, before the base class runs.
        SharedPreference.remove(getContext(), "PREFS_DAON_PatternCounter");
        return super.deregister(registrationId, keyID, all);
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticatePatternFragment.class;
    }

    @Override
    protected Class<?> getDefaultController() {
        return PatternController.class;
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterPatternFragment.class;
    }

    @Override
    public Factor getFactor() {
        return Factor.PATTERN;
    }

    @Override
    public Bitmap getIcon() {
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_pattern);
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
        return storage.exists("daon.pattern") || storage.exists("daon.pattern2");
    }

    @Override
    protected void removeEnrolledData() throws Exception {
        Storage enrolmentStorage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        enrolmentStorage.remove("daon.pattern");
        enrolmentStorage.remove("daon.pattern2");
    }

    @Override
    public boolean isSupported() {
        // Needs no device hardware, so it reports support unconditionally.
        return true;
    }

    @Override
    public void reset() throws Exception {
        // The base reset runs first; both pattern files and the counter are removed afterwards.
        super.reset();

        Storage enrolmentStorage = StorageUtils.getEnrolmentStorage(getContext(), getID());
        enrolmentStorage.remove("daon.pattern");
        enrolmentStorage.remove("daon.pattern2");

        SharedPreference.remove(getContext(), "PREFS_DAON_PatternCounter");
    }

    @Override
    protected String[] getEncryptedFilenames() {
        // Lists both pattern files; unlike the passcode authenticator there is no weak codes file.
        String[] filenames = {"daon.pattern", "daon.pattern2"};
        return filenames;
    }

    @Override
    public String getDescription() {
        return "Acme Pattern Authenticator";
    }

    @Override
    public String getID() {
        return "3db50d11-e0a8-4f34-9e49-7eb0399bc7c9";
    }

    @Override
    public String getName() {
        return "Acme Pattern";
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
