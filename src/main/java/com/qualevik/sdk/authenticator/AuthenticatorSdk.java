/*
 * Process-wide singleton that starts the authenticator stack. It stores the init parameters and
 * context, copies three flags from them into GlobalSettings, and posts a time refresh to the main
 * thread. It then initializes CryptoSdk and, only if that succeeds, AuthenticatorRegistry,
 * reporting the outcome through InitializeCallback. The initialized flag works as an in-progress
 * guard: calls to initialize are ignored from the moment one starts until crypto or registry
 * initialization reports back. After that it is cleared, and a later call runs the whole sequence
 * again.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.time.NtpTrustedTime;
import com.qualevik.sdk.authenticator.util.AuthenticatorRegistry;
import com.qualevik.sdk.crypto.CryptoSdk;

/*
 * Singleton class
 */
public class AuthenticatorSdk {
    
    /**
     * Keys read from the init Bundle as strings. Each value goes through Boolean.parseBoolean, so
     * only "true" in any letter case enables a flag, while "yes" or "1" disable it.
     */
    public static final String EXT_SCREEN_CAPTURE_ENABLED = "com.qualevik.sdk.screencapture.enabled";
    public static final String EXT_OVERLAY_DETECTION_ENABLED = "com.qualevik.sdk.overlaydetection.enabled";
    public static final String EXT_FORCE_FINGERPRINT_API_USAGE = "com.qualevik.sdk.forceFingerprintAPIUsage";
    
    public interface InitializeCallback {
        /**
         * Notify that the initialization has completed successfully.
         */
        void onAuthenticatorSdkInitSuccess();

        /**
         * Notify that the initialization has failed.
         *
         * @param t Failure exception
         */
        void onAuthenticatorSdkInitFailure(Throwable t);
    }

    private Context context;
    /**
     * Volatile so that a value cleared from the initialization callbacks is seen by whichever
     * thread calls initialize next.
     */
    private volatile boolean initialized = false;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AuthenticatorSdk instance = new AuthenticatorSdk();
    private CaptureFragmentFactory captureFragmentFactory;
    private Bundle parameters;

    //Private constructor
    private AuthenticatorSdk() {
    }

    /**
     * Gets the singleton instance.
     *
     * @return singleton instance
     */
    public static AuthenticatorSdk getInstance() {
        return instance;
    }

    private void setCaptureFragmentFactory(CaptureFragmentFactory factory) {
        captureFragmentFactory = factory;
    }

    public CaptureFragmentFactory getCaptureFragmentFactory() {
        return captureFragmentFactory;
    }
    
    /**
     * Initializes the Authenticator SDK.
     * The initialization is done in two phases:
     * 1. Initialize its crypto engine.
     * 2. Initializes all the available Authenticators.
     *
     * @param context Used by the SDK
     * @param initParams An optional map of name-value parameters
     * @param callback  User callback when initialization has completed
     */
    public void initialize(final Context context, final Bundle initParams, InitializeCallback callback) {
    	// Delegates with a null CaptureFragmentFactory, which then becomes the factory handed to
    	// AuthenticatorRegistry.
    	initialize(context, initParams, null, callback);
    }

    public void initialize(final Context context, final Bundle initParams, CaptureFragmentFactory factory, InitializeCallback callback) {
        if (!initialized) {

            initialized = true;
            parameters = initParams;
            this.context = context;

            // With a null initParams the three apply methods change nothing, and GlobalSettings
            // keeps its current values.
            applyScreenCaptureSetting(initParams);
            applyOverlayDetectionSetting(initParams);
            applyForceFingerprintSetting(initParams);
            // The factory must be stored before initializeCrypto, because the crypto callback
            // reads this field when initializing the registry.
            setCaptureFragmentFactory(factory);

            // The refresh is only posted, so it runs later on the main thread, and initialization
            // does not wait for it.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NtpTrustedTime.getInstance(context, initParams).forceRefresh(null);
                }
            });

            initializeCrypto(context, initParams, callback);
        }
    }

    private void initializeCrypto(
            final Context context, final Bundle initParams,
            final InitializeCallback callback) {
        
        // Every exit clears initialized before calling the user callback: a synchronous throw from
        // CryptoSdk, a crypto error passed to onInitializeComplete, and registry success or error.
        try {
        	CryptoSdk.getInstance().initialize(context, initParams, new CryptoSdk.IInitializeCallback() {
        	        
        	        @Override
        	        public void onInitializeComplete(Throwable t) {
        	            // A null Throwable means crypto succeeded; only then are the registry's
        	            // authenticators initialized with the stored factory.
        	            if(t == null) {
        	                // Initialize the available authenticators
        	                AuthenticatorRegistry.getInstance().initialize(context, initParams, captureFragmentFactory, new AuthenticatorRegistry.Callback() {
        	
        	                    @Override
        	                    public void onComplete() {
        	                        initialized = false;
        	                        callback.onAuthenticatorSdkInitSuccess();
        	                    }
        	
        	                    @Override
        	                    public void onError(Throwable t) {
        	                        initialized = false;
        	                        callback.onAuthenticatorSdkInitFailure(t);
        	                    }
        	                });
        	
        	            } else {
        	                initialized = false;
        	                callback.onAuthenticatorSdkInitFailure(t);
        	            }
        	        }
        	    });

        } catch(Throwable t) {
            initialized = false;
            callback.onAuthenticatorSdkInitFailure(t);
        }
    }
    
    private void applyScreenCaptureSetting(Bundle initParams) {
        if(initParams != null) {
            // Screen capture defaults to off when the key is missing, while the overlay detection
            // and forced fingerprint settings below default to on.
            String value = initParams.getString(AuthenticatorSdk.EXT_SCREEN_CAPTURE_ENABLED, "false");
            boolean bValue = Boolean.parseBoolean(value);
            GlobalSettings.getInstance().setScreenCaptureEnabled(bValue);
        }
    }

    private void applyOverlayDetectionSetting(Bundle initParams) {
        if(initParams != null) {
            String value = initParams.getString(AuthenticatorSdk.EXT_OVERLAY_DETECTION_ENABLED, "true");
            boolean bValue = Boolean.parseBoolean(value);
            GlobalSettings.getInstance().setOverlayDetectionEnabled(bValue);
        }
    }

    private void applyForceFingerprintSetting(Bundle initParams) {
        if(initParams != null) {
            String value = initParams.getString(AuthenticatorSdk.EXT_FORCE_FINGERPRINT_API_USAGE, "true");
            boolean bValue = Boolean.parseBoolean(value);
            GlobalSettings.getInstance().setForceFingerprintAPIUsage(bValue);
        }
    }
    
	/**
	 * Returns the Bundle from the latest initialize call that got past the guard, or null before
	 * any such call.
	 */
	public Bundle getParameters() {
		return parameters;
	}
}
