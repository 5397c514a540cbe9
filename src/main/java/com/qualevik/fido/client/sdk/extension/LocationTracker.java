package com.qualevik.fido.client.sdk.extension;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.ActivityCompat;
import android.util.Log;

import com.qualevik.fido.client.sdk.core.ILocationListener;

/**
 * Utility class to get the device location.
 */
public class LocationTracker {

    private static LocationTracker instance;
    private LocationManager locationManager;
    private Location lastLocation = null;
    private LocationListener listener = null;
    private boolean listening = false;
    private boolean locationLive = false;
    private Object lock = new Object();
    private int locationAgeLimit = 15000; // Default to 15 seconds
    private ILocationListener callback = null;

    /**
     * Keeps a fix only when isBetterLocation accepts it. The first accepted fix after start marks
     * the service live and notifies the pending callback. Provider status changes are ignored.
     */
    private class LocationUpdateListener implements LocationListener {
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location)) {
                lastLocation = location;
                // The locationLive flag makes the live notification fire only on the first
                // accepted fix. stop() clears it, so the next start can notify again.
                if (!locationLive) {
                    locationLive = true;
                    notifyLocationServiceLive();
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Get the time difference in milliseconds beyond which a new location fix is considered
     * significantly newer or older than the current fix. Defaults to 15000.
     * @return int the age in milliseconds.
     */
    public int getLocationAgeLimit() {
        // The lock guards only locationAgeLimit. start and stop synchronise on the instance itself
        // instead.
        synchronized (lock) {
            return locationAgeLimit;
        }
    }

    /**
     * Set the time difference in milliseconds beyond which a new location fix is considered
     * significantly newer or older than the current fix. Defaults to 15000.
     * @param locationAgeLimit the age in milliseconds.
     */
    public void setLocationAgeLimit(int locationAgeLimit) {
        synchronized (lock) {
            this.locationAgeLimit = locationAgeLimit;
        }
    }

    /**
     * Get the singleton instance
     *
     * @return the instance
     */
    public static synchronized LocationTracker getInstance() {
        // The instance is created lazily on the first call and shared afterwards.
        if (instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    private LocationTracker() {
        listener = new LocationUpdateListener();
    }

    /**
     * Get the latitude.
     *
     * @return The latitude
     */
    public double getLatitude() {
        if (lastLocation != null) {
            return lastLocation.getLatitude();
        } else {
            // With no fix yet, this returns Float.MAX_VALUE widened to double. That is outside any
            // valid latitude, so callers can test for it.
            return Float.MAX_VALUE;
        }
    }

    /**
     * Get the longitude.
     *
     * @return The longitude
     */
    public double getLongitude() {
        if (lastLocation != null) {
            return lastLocation.getLongitude();
        } else {
            // With no fix yet, this returns the same Float.MAX_VALUE value as getLatitude.
            return Float.MAX_VALUE;
        }
    }

    /**
     * Get the time the location was last updated in milliseconds since the Epoch.
     *
     * @return The last fix time
     */
    public long getLastFixTime() {
        if (lastLocation != null) {
            return lastLocation.getTime();
        } else {
            // With no fix yet, this returns Long.MIN_VALUE.
            return Long.MIN_VALUE;
        }
    }

    /**
     * Start listening for location updates. Location updates will be sent to the
     * {@link ILocationListener} interface
     *
     * @param context  The application context
     * @param callback The callback to notify
     * @return True if the class has started listening for location fixes, false otherwise
     */
    public synchronized boolean start(Context context, ILocationListener callback) {
        boolean result = true;

        // When already listening, the callback is told at once if the service is live. Otherwise
        // it is stored, replacing any pending callback, and told on the first fix. Either way the
        // result is true.
        if (listening) {
            if (null != callback) {
                if (locationLive) {
                    callback.onLocationServiceLive();
                } else {
                    this.callback = callback;
                }
            }
            result = true;
        } else {
            try {
                // Get the location service
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // At least one location permission is required. Without one, nothing is requested,
                // listening stays false and false is returned.
                if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    if (locationManager != null) {
                        boolean enabled = false;

                        boolean networkEnabled = false, gpsEnabled = false;

                        // Use the network to get location data
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // A minimum time and distance of 0 deliver every update. Updates run
                            // on the main looper, so lastLocation is written on the main thread.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                            networkEnabled = true;
                        }
                        // Use the GPS to get location data
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                                gpsEnabled = true;
                            }
                        }
                        // Listening if at least one location provider was started
                        if (networkEnabled || gpsEnabled) {
                            enabled = true;
                        }

                        // listening is true only if at least one provider started. The callback is
                        // kept only in that case.
                        this.listening = enabled;
                        if (null != callback && enabled) {
                            this.callback = callback;
                        }
                    }
                }
            } catch (Exception e1) {
                // Any exception, such as a SecurityException, is logged and swallowed. The method
                // then returns the current listening flag.
                Log.e(getClass().getSimpleName(), e1.getMessage());
            }
            result = listening;
        }

        return result;
    }

    /**
     * Stop listening for location updates.
     *
     * @param context The application context
     */
    public synchronized void stop(Context context) {
        // Calling this before a successful start does nothing, because locationManager is still
        // null. Without a location permission, the state is left unchanged.
        if (listener != null && locationManager != null) {
            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.removeUpdates(listener);
                // Dropping the pending callback keeps it from hearing about a later start.
                // lastLocation is kept, so the getters still return the old fix.
                callback = null;
                listening = false;
                locationLive = false;
            }
        }
    }

    /**
     * Determine whether one Location reading is better than the current Location fix
     *
     * @param location  The new Location that you want to evaluate
     * @return True if the new location is better than the current, false otherwise
     */
    protected boolean isBetterLocation(Location location) {
        // Rules are applied in this order: the age limit, then accuracy, then provider. With the
        // default 15000, a fix 20000 ms newer is accepted whatever its accuracy, and one 20000 ms
        // older is rejected.
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = false;
        boolean isSignificantlyOlder = false;
        synchronized (lock) {
            isSignificantlyNewer = timeDelta > locationAgeLimit;
            isSignificantlyOlder = timeDelta < -locationAgeLimit;
        }
        boolean isNewer = timeDelta > 0;

        // If the new location is newer than the current one by more than the age limit, use it
        if (isSignificantlyNewer) {
            return true;
            // If the new location is older than the current one by more than the age limit, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // This means more than 200 metres worse than the current fix.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), lastLocation.getProvider());

        // Within the age limit, a more accurate fix wins even if it is older. A newer fix wins if
        // it is no less accurate, or if it is at most 200 m worse and from the same provider.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Check if two location providers are the same
     *
     * @param provider1 The first provider
     * @param provider2 The second provider
     * @return True if the providers are the same, false otherwise
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Notify the callback that the location service is live.
     */
    private void notifyLocationServiceLive() {
        if(null != callback) {
            // The callback runs on the main thread and is then cleared, so each registered
            // callback is notified at most once.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ILocationListener pending = callback;
                    if (null != pending) {
                        pending.onLocationServiceLive();
                        callback = null;
                    }
                }
            };

            mainHandler.post(myRunnable);
        }
    }
}
