package com.qualevik.sdk.authenticator.controller;

import android.app.Activity;

import com.qualevik.sdk.device.IXAFingerprintCaptureFragment;

/**
 * Defines the operations required for fingerprint capture controllers.
 */
public interface FingerprintCaptureControllerProtocol extends ClientCaptureControllerProtocol {

    /**
     * Used to start the capture.
     * @param activity The activity to host the capture fragment.
     * @param listener The listener to receive the assurance event.
     */
    void startCapture(Activity activity, CaptureCompleteListener listener);

    /**
     * Used to stop the capture.
     */
    void stopCapture();

    /**
     * Defines the capture fragment to use when instantiating the fragment which provides the fingerprint UI.
     * @param captureFragmentClass The capture fragment to use.
     */
    void setCaptureFragmentClass(Class<? extends IXAFingerprintCaptureFragment> captureFragmentClass);

    /**
     * Defines the description to show in the fingerprint dialog.
     * @param description The description to show in the fingerprint dialog.
     */
    void setDescription(String description);

    /**
     * Defines the fragment container that will be used when displaying the fingerprint UI.
     * @param fragmentContainerId The fragment container that will be used when displaying the fingerprint UI.
     */
    void setFragmentContainerId(int fragmentContainerId);

    /**
     * Defines the behavior of the capture after the user cancels capture from the UI.
     * @param keepActiveAfterUserCancel True to keep the sensor active, false to close the capture.
     */
    void setKeepActiveAfterUserCancel(boolean keepActiveAfterUserCancel);

    /**
     * Defines the sub-title shown in the fingerprint dialog.
     * @param subTitle The sub-title shown in the fingerprint dialog.
     */
    void setSubTitle(String subTitle);

    /**
     * Defines the title shown in the fingerprint dialog.
     * @param title The title shown in the fingerprint dialog.
     */
    void setTitle(String title);
}
