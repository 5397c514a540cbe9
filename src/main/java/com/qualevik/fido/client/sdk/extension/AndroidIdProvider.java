/*
 * Returns the device's ANDROID_ID string from Settings.Secure, read through the content resolver
 * of the given context.
 */
package com.qualevik.fido.client.sdk.extension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

public class AndroidIdProvider implements ContextValueProvider {

	@SuppressLint("HardwareIds")
	@Override
	public String provideValue(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
}
