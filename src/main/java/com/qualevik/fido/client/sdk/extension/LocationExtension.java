package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.log.Logger;

/**
 * Adds "lat,lng,fixTime" under com.qualevik.sdk.response.location when com.qualevik.sdk.location is
 * "true". Otherwise it adds nothing.
 */
public class LocationExtension implements ExtensionProvider {

	ExtensionRegistry settings = SettingsHolder.getSettings();
	

	// value to use as location when no location can be returned
	private static String unavailableLocation = "LOCATION_UNAVAILABLE";
	
	@Override
	public Bundle provideBundle(UafSession session) {
		
		// Runs on every call, even when location reporting is off.
		updateLocationInterval();

		//returns true if com.qualevik.sdk.location = true
		if (Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.location", "false"))){
						
			String locationValue = unavailableLocation;
			
			double lat = LocationTracker.getInstance().getLatitude();
			double lng = LocationTracker.getInstance().getLongitude();
			long timeStamp = LocationTracker.getInstance().getLastFixTime();
			
			// these marker values mean that no position or fix is available
			if (lat != 3.4028234663852886E38 && lng != 3.4028234663852886E38 && timeStamp != Long.MIN_VALUE)
			{
				// Latitude 1.5, longitude -2.25 and fix time 1234 give "1.5,-2.25,1234".
				locationValue = lat + "," + lng + "," + timeStamp;
			}

			Bundle b = new Bundle();
			b.putString("com.qualevik.sdk.response.location", locationValue);
			
			return b;
		}
		
		//null returned if the location extension is not enabled
		return null;
	}

    /**
     * Keep track of the current interval at which the location is being updated and adjust based on
     * any new requirements.
     */
    protected void updateLocationInterval() {

        int locationAge = LocationTracker.getInstance().getLocationAgeLimit();

        String timeSpanStr = settings.getOrStorePreference("com.qualevik.sdk.location.updateTime", null);
        int timeSpan;
        // 15000 applies when neither the settings nor a stored preference give a value. A
        // non-integer value throws instead of falling back.
        if (timeSpanStr == null) {
            timeSpan = 15000;
        }
        else {
            try {
                timeSpan = Integer.parseInt(timeSpanStr);
            }
            catch (Exception e) {
                String msg = "Invalid location update timespan: " + timeSpanStr;
                Logger.error(msg);
                throw new RuntimeException(msg, e);
            }
        }

        if (locationAge != timeSpan) {
            LocationTracker.getInstance().setLocationAgeLimit(timeSpan);
        }
    }
	
}
