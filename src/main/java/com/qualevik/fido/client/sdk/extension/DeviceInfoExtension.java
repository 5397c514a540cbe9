/*
 * Collects device identity and SDK details into a DeviceInfo, and returns them as JSON in a Bundle
 * when com.qualevik.sdk.deviceInfo parses as true. getDeviceInfo takes the app id and SDK version
 * from SdkState and the ANDROID_ID from AndroidIdProvider. It reads the friendly name through the
 * settings registry. It adds a Firebase token only when Firebase is present and initialized.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Build;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.DeviceInfo;
import com.qualevik.fido.client.sdk.model.Version;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

/**
 * Adds device info JSON when "com.qualevik.sdk.deviceInfo" parses as true.
 */
public class DeviceInfoExtension implements ExtensionProvider {

	ExtensionRegistry settings;
	/**
	 * Kept as a field of the interface type so the device-id source can be swapped.
	 */
	ContextValueProvider androidIdProvider;
	
	public DeviceInfoExtension() {
		settings = SettingsHolder.getSettings();
		androidIdProvider = new AndroidIdProvider();
	}
	
	@Override
	public Bundle provideBundle(UafSession request) {
		Bundle result = null;
		if ( Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.deviceInfo", "false")) ) {
			result = new Bundle();
			result.putString("com.qualevik.sdk.response.deviceInfo", new Gson().toJson(getDeviceInfo()));
		}
		return result;
	}

	public DeviceInfo getDeviceInfo() {
		String notificationToken = null;
		if ( isFirebaseAvailable() ) {
			// Having the class on the classpath is not enough: getToken is called only when at
			// least one FirebaseApp is initialized for the SDK context. Otherwise the token stays
			// null.
			if ( FirebaseApp.getApps(SdkState.getInstance().getContext()).size() > 0 ) {
				notificationToken = FirebaseInstanceId.getInstance().getToken();
			}
		}
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setAppId(SdkState.getInstance().getUserName());
		deviceInfo.setDeviceId(androidIdProvider.provideValue(SdkState.getInstance().getContext()));
		deviceInfo.setMake(Build.MANUFACTURER);
		deviceInfo.setModel(Build.MODEL);
		deviceInfo.setName(settings.getOrStorePreference("com.qualevik.sdk.friendlyName", null));
		deviceInfo.setNotificationToken(notificationToken);
		deviceInfo.setOsVersion(Build.VERSION.RELEASE);
		Version version = SdkState.getInstance().getVersion();
		// Only major and minor are used. For example, major 3 and minor 2 give "3.2".
		deviceInfo.setSdkVersion(version.major+"."+version.minor);
		return deviceInfo;
	}

	private boolean isFirebaseAvailable() {
		boolean result = true;
		try {
			// Class.forName lets the code run without Firebase on the classpath. The catch reports
			// it as absent instead of failing.
			Class.forName("com.google.firebase.FirebaseApp");
		} catch (ClassNotFoundException e) {
			result = false;
		}
		return result;
	}
}
