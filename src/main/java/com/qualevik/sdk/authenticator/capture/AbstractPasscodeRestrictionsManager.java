/*
 * Abstract base for passcode restriction managers. It holds the capture fragment they serve, which
 * can be replaced after construction through the setter.
 */
package com.qualevik.sdk.authenticator.capture;

public abstract class AbstractPasscodeRestrictionsManager implements IPasscodeRestrictionsManager {

    private CaptureFragment captureFragment;

    public AbstractPasscodeRestrictionsManager(CaptureFragment captureFragment) {
        this.captureFragment = captureFragment;
    }

    public CaptureFragment getCaptureFragment() {
        return captureFragment;
    }

    public void setCaptureFragment(CaptureFragment captureFragment) {
        this.captureFragment = captureFragment;
    }
}
