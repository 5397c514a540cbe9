package com.qualevik.sdk.authenticator.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.Type;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DefaultCaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.OtpAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.PasscodeAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.PatternAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.SilentAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Handles resolution and initialization of authenticators at run time.
 *
 */
public class AuthenticatorRegistry {
	
	private static AuthenticatorRegistry instance = new AuthenticatorRegistry();
	
	private Factor currentFactor;
	private Map<Factor, Authenticator> authenticators;
	private Map<Factor, Authenticator> pendingAuthenticators;
	private CaptureFragmentFactory captureFragmentFactory;
	private Map<Factor, AdosAuthenticator> adosAuthenticators;
	private Map<Factor, AdosAuthenticator> pendingAdosAuthenticators;
	
	
	/**
	 * This flag is written on the loader thread and read on the caller's thread.
	 */
	private volatile boolean initializing = false;
	
	/**
	 * Callback interface for handling authenticator initialization.
	 *
	 */
	public interface Callback {
		void onComplete();
		void onError(Throwable exception);
	}
	
	/**
	 * Returns the AuthenticatorRegistry instance.
	 * 
	 * @return AuthenticatorRegistry instance.
	 */
	public static AuthenticatorRegistry getInstance() {
		return instance;
	}
	
	private AuthenticatorRegistry() {		
	}
	
	/**
	 * Initialize all authenticators. Initialized authenticators are provided via
	 * {@link AuthenticatorRegistry#getAuthenticator(Factor)} and {@link AuthenticatorRegistry#getAdosAuthenticator(Factor)}. 
	 * Authenticator initialization is started on a background thread and a callback is required for handling authenticator 
	 * initialization success or failure(s). Does nothing if an initialization is already in progress.
	 * 
	 * @param context Application Context
	 * @param metaData option/metadata bundle
	 * @param cff fragment factory for creating capture fragments 
	 * @param callback Callback interface for handling authenticator initialization.
	 */
	public void initialize(final Context context, final Bundle metaData, CaptureFragmentFactory cff, final Callback callback) {
		
		// A second call during a load returns without ever invoking its callback.
		if (initializing) {
			return;
		}
		
		initializing = true;
		
		// Both getters return null from here until the ADoS pass has finished and the maps are
		// published.
		authenticators = null;
		adosAuthenticators = null;
		
		pendingAuthenticators = new HashMap<>();
		pendingAdosAuthenticators = new HashMap<>();
		
		// The factors are walked in enum order through Factor.next(), and a null from it ends each
		// pass.
		currentFactor = Factor.values()[0];
		
		captureFragmentFactory = cff == null ? new DefaultCaptureFragmentFactory(): cff;
		
		// Loading runs off the caller's thread. Callbacks arrive on this thread or on whichever
		// thread an authenticator's init callback uses.
		new Thread(new Runnable() {
			public void run() {
				loadAuthenticators(context, metaData, callback);
			}
		}).start();
	}
	
	/**
	 * Returns an authenticator for the factor specified.
	 * 
	 * @param factor factor.
	 * @return authenticator or null if not available.
	 */
	public Authenticator getAuthenticator(Factor factor) {
		if (factor == null || null == authenticators) {
			return null;
		}
		return authenticators.get(factor);
	}
	
	/**
	 * Returns an ADoS authenticator for the factor specified.
	 * 
	 * @param factor factor.
	 * @return authenticator or null if not available.
	 */
	public AdosAuthenticator getAdosAuthenticator(Factor factor) {
		if (factor == null || null == adosAuthenticators) {
			return null;
		}
		return adosAuthenticators.get(factor);
	}
	
	private void loadAuthenticators(final Context context, final Bundle bundle, final Callback callback) {
		
		try {
			final Authenticator authenticator = createAuthenticator(context, bundle, currentFactor);
			
			if (null != authenticator && authenticator instanceof DynamicAuthenticator) {
				
				((DynamicAuthenticator)authenticator).initialize(context, bundle, captureFragmentFactory, new DynamicAuthenticator.InitializeCallback() {
					
					@Override
					public void onAuthenticatorInitSuccess() {
						AuthenticatorRegistry.this.onAuthenticatorLoaded(authenticator, context, bundle, callback);
					}
					
					// An init failure skips only this factor, and the walk continues with the next
					// one.
					@Override
					public void onAuthenticatorInitFailure(Throwable e) {
						// Simply load next authenticator if exists for current factor - don't stop all factors as one factor has failed!
						AuthenticatorRegistry.this.onAuthenticatorLoaded(null, context, bundle, callback);
					}
				});			
			} else {				
				// A null (absent or unsupported) or non-dynamic authenticator moves straight on to
				// the next factor.
				onAuthenticatorLoaded(authenticator, context, bundle, callback);
			}		
		} catch (Throwable e) {
			// An exception that escapes here aborts the whole run. The pending maps are never
			// published and the getters keep returning null.
			initializing = false;
			callback.onError(e);
		}
	}
	
	private void loadAdosAuthenticators(final Context context, final Bundle bundle, final Callback callback) {
		
		try {	
			final AdosAuthenticator authenticator = createAdosAuthenticator(context, bundle, currentFactor);
			
			// A null here means no class was found, creation failed, or the authenticator is
			// unsupported. Each of these just skips the factor.
			if (null != authenticator) {
				
				authenticator.initialize(context, bundle, captureFragmentFactory, new DynamicAuthenticator.InitializeCallback() {
					
					@Override
					public void onAuthenticatorInitSuccess() {
						AuthenticatorRegistry.this.onAdosAuthenticatorLoaded(authenticator, context, bundle, callback);
					}
					
					@Override
					public void onAuthenticatorInitFailure(Throwable e) {
						// Simply load next ADoS authenticator if exists for current factor - don't stop all factors as one factor has failed!
						AuthenticatorRegistry.this.onAdosAuthenticatorLoaded(null, context, bundle, callback);
					}
				});			
			} else {				
				onAdosAuthenticatorLoaded(authenticator, context, bundle, callback);
			}		
		} catch (Throwable e) {
			initializing = false;
			callback.onError(e);
		}
	}
	
	private void onAuthenticatorLoaded(Authenticator authenticator, Context context, Bundle bundle, Callback callback) {
		
		// No point pre-loading an authenticator if not supported...
		if (null != authenticator) {
			pendingAuthenticators.put(currentFactor, authenticator);
		}		
		
		// Each factor is loaded only after the previous one has completed, because the chain
		// continues from inside the init callbacks.
		currentFactor = currentFactor.next();
		
		if (null != currentFactor) {			
			loadAuthenticators(context, bundle, callback);
		} else {		
			// Reset factor and load ADOS versions...
			currentFactor = Factor.values()[0];
			loadAdosAuthenticators(context, bundle, callback);
		}		
	}
	
	private void onAdosAuthenticatorLoaded(AdosAuthenticator adosAuth, Context context, Bundle bundle, Callback callback) {
		
		// No point pre-loading an authenticator if not supported...
		if (null != adosAuth) {
			pendingAdosAuthenticators.put(currentFactor, adosAuth);
		}		
		
		currentFactor = currentFactor.next();
		
		if (null != currentFactor) {			
			loadAdosAuthenticators(context, bundle, callback);
		} else {		
			// All factors loaded.
			initializing = false;
			
			// Both maps are published together only after both passes, so readers never see a
			// partly filled map.
			adosAuthenticators = pendingAdosAuthenticators;
			authenticators = pendingAuthenticators;
			
			pendingAdosAuthenticators = null;
			pendingAuthenticators = null;
			
			callback.onComplete();
		}		
	}
	
	private Authenticator createAuthenticator(Context context, Bundle metaData, Factor factor) {
		
		Authenticator authenticator = null;
		
		// Creation exceptions are logged and swallowed, so one broken factor never stops the walk.
		try {
			switch (factor) {
			
			case SILENT:
				authenticator = new SilentAuthenticator(context, captureFragmentFactory);
				break;
				
			case FINGERPRINT:
				authenticator = new FingerprintAuthenticator(context, captureFragmentFactory, metaData);
				break;
				
			case FACE:
			case VOICE:
			case EYE:
			case HAND:
				// For these factors, the class name comes only from an asset file.
				authenticator = instantiateAuthenticator(context, metaData, factor, Type.STANDARD);
				break;
																																													
			case PASSCODE:
				authenticator = new PasscodeAuthenticator(context, captureFragmentFactory);
				break;
				
			case PATTERN:
				authenticator = new PatternAuthenticator(context, captureFragmentFactory);
				break;
				
			case OTP:
				authenticator = new OtpAuthenticator(context, captureFragmentFactory);
				break;
				
			default:
				break;
			}
		
		} catch (Exception e) {
			// Authenticator could not be created so ignoring.
			Log.w("DAON", "Failed to create " + factor.toString() + " authenticator.", e);
		}
		
		// An authenticator that reports itself unsupported is treated the same as a missing one.
		if (null != authenticator && authenticator.isSupported()) {
			return authenticator;
		} else {
			return null;
		}		
	}
	
	private AdosAuthenticator createAdosAuthenticator(Context context, Bundle metaData, Factor factor) {
		
		AdosAuthenticator adosAuth = null;
		
		try {
			adosAuth = instantiateAdosAuthenticator(context, metaData, factor);
		
		} catch (Exception e) {
			// Authenticator could not be created so ignoring.
			Log.w("DAON", "Failed to create " + factor.toString() + " ADoS authenticator.", e);
		}
		
		if (null != adosAuth && adosAuth.isSupported()) {
			return adosAuth;
		} else {
			return null;
		}		
	}
	
	//
	// For third party dynamic authenticator support...
	//
	
	private static AdosAuthenticator instantiateAdosAuthenticator(Context context, Bundle metaData, Factor factor) throws Exception {		
		
		DynamicAuthenticator dynamicAuthenticator = instantiateAuthenticator(context, metaData, factor, Type.ADOS);
		
		if (null != dynamicAuthenticator) {
			if (!(dynamicAuthenticator instanceof AdosAuthenticator)) {
				// This exception is caught and logged in createAdosAuthenticator, so the factor is
				// just skipped.
				throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the AdosAuthenticator interface.");
			}
		}
		
		return (AdosAuthenticator)dynamicAuthenticator;
	}
	
	private static DynamicAuthenticator instantiateAuthenticator(Context context, Bundle metaData, Factor factor, Type type) throws Exception {		
		
		String classname = resolveAuthenticatorClassName(context, metaData, factor, type);
		
		if (null == classname) {
			return null;
		}
		
		// The loaded class needs an accessible no-argument constructor.
		Class<?> clazz = Class.forName(classname);
		Object instance = clazz.newInstance();
		
		if (!(instance instanceof Authenticator)) {
			throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the Authenticator interface.");
		}
		
		if (!(instance instanceof DynamicAuthenticator)) {
			throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the DynamicAuthenticator interface.");
		}		
		
		return (DynamicAuthenticator)instance;
	}	
	
	private static String resolveAuthenticatorClassName(Context context, Bundle metaData, Factor factor, Type type) throws IOException {
		
		// Look for dynamic authenticators provided via assets to the app.
		//
		// Find file matching the factor: AuthenticatorFactor__{type}_{factor}_{version}.clz
		//
		
		String version = getAuthenticatorVersion(metaData, factor, type);
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("AuthenticatorFactor__");
		
		// A STANDARD type leaves out the type segment. Without a version, the trailing "_version"
		// segment is left out as well.
		if (type != Type.STANDARD) {
			builder.append(type.toString()).append("_");
		}
		
		builder.append(factor.toString());
		
		if (null != version) {
			builder.append("_").append(version);			
		}
		
		builder.append(".clz");
		
		String filename = builder.toString();
		boolean exists = false;		
		
		// The name is matched against the asset root listing, ignoring case.
		for (String asset : context.getAssets().list("")) {
			if (filename.equalsIgnoreCase(asset)) {
				filename = asset;
				exists = true;
				break;
			}
		}		
		
		if (exists) {
			// The matching asset holds the class name of the authenticator for this factor.
        	return readStream(context.getAssets().open(filename)).trim();
    	}		
		
		Log.w("DAON", factor.toString() + " factor dynamic authenticator is not registered.");
		
		return null;
	}
	
	private static String getAuthenticatorVersion(Bundle metaData, Factor factor, Type type) {
		
		// If metadata has been supplied and the 'com.qualevik.sdk.{factor}[.ados].version'
		// value is present then use this to identify the authenticator.
		
		String version = null;
		
		if (metaData != null) {			
			StringBuilder builder = new StringBuilder();			
			builder.append("com.qualevik.sdk.").append(getFactorName(factor));
			
			if (type == Type.ADOS) {
				builder.append(".ados");
			}
			
			builder.append(".version");
			// For example, FINGERPRINT with the ADOS type reads
			// "com.qualevik.sdk.finger.ados.version". A missing key gives null.
			version = metaData.getString(builder.toString(), null);
		}		
		
		return version;
	}
	
	private static String readStream(InputStream is) throws IOException {
	    
		StringBuilder builder = new StringBuilder();
	    BufferedReader reader = null;
	    
	    try
	    {
	        reader = new BufferedReader(new InputStreamReader(is));
	        
	        String line;
	        
	        while ((line = reader.readLine()) != null)
	        {
	            // Lines are joined without separators. A class name split over two lines would
	            // become one string.
	            builder.append(line);
	        }
	    }
	    finally
	    {
	    	if (reader != null)
	    	{
	    		reader.close();
	    	}
	    	
	    	// The stream is closed even if the reader was never created.
	    	is.close();	    	
	    }
	    
	    return builder.toString();
	}
	
	/**
	 * These names form the metadata keys. FINGERPRINT maps to "finger", and unlisted factors give
	 * null.
	 */
	private static String getFactorName(Factor factor) {
		switch (factor) {
		case FACE:
			return "face";
		case FINGERPRINT:
			return "finger";
		case PASSCODE:
			return "passcode";
		case PATTERN:
			return "pattern";
		case VOICE:
			return "voice";
		case EYE:
			return "eye";
		case SILENT:
			return "silent";
		case OTP:
			return "otp";
		case HAND:
			return "hand";
		default:
			return null;		
		}
	}	
}
