package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

/**
 * An interface used to provide a {@link Bundle} containing metadata about the current device.
 */
public interface DeviceInfoProvider {

    /**
     * Get a bundle containing device metadata.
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
    Bundle getDeviceInfo();
}
