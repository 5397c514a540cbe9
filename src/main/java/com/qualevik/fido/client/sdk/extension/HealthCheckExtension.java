package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.scottyab.rootbeer.RootBeer;

public class HealthCheckExtension implements ExtensionProvider {

	ExtensionRegistry settings = SettingsHolder.getSettings();
	
	@Override
	public Bundle provideBundle(UafSession session) {

		if (Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.healthCheck", "false"))) {
			/*
			 * We return a positive response if the device is NOT rooted.
			 */

			boolean rootState = isRooted2();
			Bundle b = new Bundle();
			// "true" means the root check found the device not rooted. The entry exists only when
			// com.qualevik.sdk.healthCheck is "true".
			b.putString("com.qualevik.sdk.response.healthCheck", new Boolean(!rootState).toString());
		
			return b;

		}
		return null;
	};
	
	public boolean isRooted2() {
		RootBeer rootBeer = new RootBeer(SdkState.getInstance().getContext());
		return rootBeer.isRooted();
	}

	
}
