package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.extension.DeviceInfoExtension;
import com.qualevik.fido.client.sdk.model.DeviceInfo;
import com.scottyab.rootbeer.RootBeer;

/**
 * This is a concrete implementation of the {@link DeviceInfoProvider} interface.
 */
public class DeviceInfoBundleProvider implements DeviceInfoProvider {

    /**
     * Constant names are written verbatim as the "device" value, so renaming one changes the
     * output.
     */
    private enum RootCheckResult {
        NotPassed, Passed
    }

    /**
     * Get the device Bundle.
     * @return A Bundle containing the following metadata about the current device:
     *
     *      environment - the result of the environment check.
     *      device - whether the root check has passed or not.
     *      appId - the app ID.
     *      deviceId - the device ID.
     *      make - the device manufacturer.
     *      model - the device model.
     *      name - the device name.
     *      notificationToken - the notification token.
     *      osVersion - the OS version.
     *      sdkVersion - the SDK version.
     */
    @Override
    public Bundle getDeviceInfo() {
        // Fails before any check runs if the SDK is inactive.
        if (!SdkState.getInstance().isActive())
            throw new RuntimeException("The FIDO SDK is not initialized");
        Bundle b = new Bundle();
        // The environment and root checks run again on every call.
        putEnvironment(b);
        putRootStatus(b);
        // Device fields are copied as returned. A null getter result is stored as a null string
        // value.
        DeviceInfo d = new DeviceInfoExtension().getDeviceInfo();
        b.putString("appId", d.getAppId());
        b.putString("deviceId", d.getDeviceId());
        b.putString("make", d.getMake());
        b.putString("model", d.getModel());
        b.putString("name", d.getName());
        b.putString("notificationToken", d.getNotificationToken());
        b.putString("osVersion", d.getOsVersion());
        b.putString("sdkVersion", d.getSdkVersion());
        return b;
    }

    /**
     * Put the environment check result in the Bundle.
     * @param b The Bundle to add the environment status to.
     */
    private void putEnvironment(Bundle b) {
        b.putString("environment", EnvironmentChecker.checkEnvironment());
    }

    /**
     * Put the device status "Passed" or "NotPassed" in the Bundle - based on the results of a root check.
     * @param b The Bundle to add the device status to.
     */
    private void putRootStatus(Bundle b) {
        RootBeer rootBeer = new RootBeer(SdkState.getInstance().getContext());
        RootCheckResult rootCheckResult;
        // A rooted device yields "NotPassed". Otherwise the result is "Passed".
        if (rootBeer.isRooted()) {
            rootCheckResult = RootCheckResult.NotPassed;
        }else{
            rootCheckResult = RootCheckResult.Passed;
        }
        b.putString("device", rootCheckResult.toString());
    }

}
