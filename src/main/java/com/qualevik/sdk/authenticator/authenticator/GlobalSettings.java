/*
 * Process-wide settings held in one eagerly created instance that getInstance returns; the private
 * constructor prevents other instances, and every flag starts false. FingerprintAuthenticator
 * reads the fingerprint-API flag each time it picks its data store type, so a change applies to
 * later checks.
 */
package com.qualevik.sdk.authenticator.authenticator;

public class GlobalSettings {

	private boolean screenCaptureEnabled;
	private boolean overlayDetectionEnabled;
    /**
     * When true, FingerprintAuthenticator keeps data store type 0 on API P instead of switching to
     * 256.
     */
    private boolean forceFingerprintAPIUsage;

    public boolean isForceFingerprintAPIUsage() {
        return forceFingerprintAPIUsage;
    }

    public void setForceFingerprintAPIUsage(boolean forceFingerprintAPIUsage) {
        this.forceFingerprintAPIUsage = forceFingerprintAPIUsage;
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final GlobalSettings instance = new GlobalSettings();
	
	private GlobalSettings() {
		
	}

	public static GlobalSettings getInstance() {
		return instance;
	}

	public boolean isScreenCaptureEnabled() {
		return screenCaptureEnabled;
	}

	public void setScreenCaptureEnabled(boolean screenCaptureEnabled) {
		this.screenCaptureEnabled = screenCaptureEnabled;
	}

	public boolean isOverlayDetectionEnabled() {
		return overlayDetectionEnabled;
	}

	public void setOverlayDetectionEnabled(boolean overlayDetectionEnabled) {
		this.overlayDetectionEnabled = overlayDetectionEnabled;
	}

}
