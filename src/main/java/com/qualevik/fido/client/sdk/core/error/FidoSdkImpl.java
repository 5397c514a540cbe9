/*
 * Serves as the SDK's single entry point, forwarding each public call to one of a set of handler
 * objects created when the instance is built and held for its whole life. Asynchronous operations
 * start work on a handler and then return that same handler cast to IUafClientOperation, so
 * callers always get back the shared handler object rather than a new one per call. State shared
 * across instances lives in the SdkState singleton: the constructor stores the Android context
 * there, and the choice-UI setting and the location calls read or write it too. Initialisation is
 * exposed through the initialiser and its status queries.
 */
package com.qualevik.fido.client.sdk.core.error;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.auth.AuthenticationStarter;
import com.qualevik.fido.client.sdk.auth.UafAuthenticateOperation;
import com.qualevik.fido.client.sdk.config.DefaultAuthenticatorFilter;
import com.qualevik.fido.client.sdk.config.DiscoveryOperation;
import com.qualevik.fido.client.sdk.config.UafDiscoveryOperation;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.ILocationListener;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUafCheckForRegistrationsCallback;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.INotifyResultCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.dereg.Deregistrar;
import com.qualevik.fido.client.sdk.dereg.DeregistrationManager;
import com.qualevik.fido.client.sdk.dereg.KeyDeregistrar2;
import com.qualevik.fido.client.sdk.dereg.UafDeregistrationOperation;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.LocationTracker;
import com.qualevik.fido.client.sdk.otp.OtpGenerator;
import com.qualevik.fido.client.sdk.otp.OtpGeneratorImpl;
import com.qualevik.fido.client.sdk.init.Initialiser;
import com.qualevik.fido.client.sdk.init.SdkInitialiser;
import com.qualevik.fido.client.sdk.matching.RegistrationCheckApi;
import com.qualevik.fido.client.sdk.matching.RegistrationCheckOperation;
import com.qualevik.fido.client.sdk.matching.PolicyCheckApi;
import com.qualevik.fido.client.sdk.matching.PolicyCheckOperation;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.notification.NotifyOperation;
import com.qualevik.fido.client.sdk.notification.UafNotifyClient;
import com.qualevik.fido.client.sdk.reg.RegistrationCancellable;
import com.qualevik.fido.client.sdk.reg.UafRegistrationOperation;
import com.qualevik.fido.client.sdk.state.AuthenticatorUnlocker;
import com.qualevik.fido.client.sdk.state.DefaultKeyRepository;
import com.qualevik.fido.client.sdk.state.DeviceInfoBundleProvider;
import com.qualevik.fido.client.sdk.state.DeviceInfoProvider;
import com.qualevik.fido.client.sdk.state.KeyRepository;
import com.qualevik.fido.client.sdk.state.Keys;
import com.qualevik.fido.client.sdk.state.LockStatusManager;
import com.qualevik.fido.client.sdk.state.ReenrolHandler;
import com.qualevik.fido.client.sdk.state.ReenrolManager;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;

import java.util.List;

public class FidoSdkImpl implements IFidoSdk {

	/**
	 * Declared as Initialiser but created as SdkInitialiser; the warning methods below cast it
	 * back, so the field must keep holding an SdkInitialiser.
	 */
	private Initialiser initialiser = new SdkInitialiser();
	private RegistrationCancellable registrationHandler = new UafRegistrationOperation();
	private AuthenticationStarter authenticationHandler = new UafAuthenticateOperation();
	private KeyDeregistrar2 deregistrationHandler = new UafDeregistrationOperation();
	private NotifyOperation notificationHandler = new UafNotifyClient();
	private PolicyCheckApi policyChecker = new PolicyCheckOperation();
	private DiscoveryOperation discoveryHandler = new UafDiscoveryOperation();
	private RegistrationCheckApi registrationLookup = new RegistrationCheckOperation();
	private LockStatusManager lockManager = new AuthenticatorUnlocker();
	private ReenrolHandler reenrolManager = new ReenrolManager();
	private com.qualevik.fido.client.sdk.config.AuthenticatorFilter operationHandler = new DefaultAuthenticatorFilter();
	private DeviceInfoProvider statusProvider = new DeviceInfoBundleProvider();
	private Deregistrar resetHandler = new DeregistrationManager();
	private KeyRepository keyManager = new DefaultKeyRepository();
	/**
	 * The OTP generator is handed the authentication handler on each call, so OTP generation and
	 * plain authentication share one authentication object.
	 */
	private OtpGenerator ootpGenerator = new OtpGeneratorImpl();

	/**
	 * Throws before SdkState is touched, so a null context never replaces one stored by an earlier
	 * instance; a non-null one overwrites it for every instance.
	 */
	public FidoSdkImpl(Context androidContext) {

		// Ensure the provided context is not null.
		if (androidContext == null) {

			throw new NullPointerException("androidContext is null");
		}

		// Store the android context.
		SdkState.getInstance().setContext(androidContext);
	}

	@Override
	public void setAuthenticatorChoiceUI(AuthenticatorChoiceUI value) {
		SdkState.getInstance().setAuthenticatorChoiceUi(value);
	}

	@Override
	public AuthenticatorChoiceUI getAuthenticatorChoiceUI() {
		return SdkState.getInstance().getAuthenticatorChoiceUi();
	}

	@Override
	public void unlock(String username, String aaid, String key) {

		// The lock manager's reenrol call takes the key first, then aaid, then username, which is
		// not the order this method receives them in.
		lockManager.reenrol(key, aaid, username);
	}

	@Override
	public void reenrol(String username, String aaid, String key) {
		// The reenrol manager takes key, username, aaid, an order unlike the lock manager's call
		// above, so the two cannot be swapped.
		reenrolManager.reenrol(key, username, aaid);
	}

	@Override
	public LockStatus getLockStatus(String username) {
		return lockManager.getLockStatus(username);
	}

	@Override
	public IUafClientOperation initialise(IUafInitialiseCallback callback) {

		// Call the initialise handler.
		initialiser.initialise(null, null, callback);

		// The cast throws ClassCastException unless the initialiser object also implements
		// IUafClientOperation; the same cast pattern applies to every handler returned below.
		return (IUafClientOperation) initialiser;
	}

	@Override
	public boolean isInitialised() {

		// Call the initialise status handler.
		return initialiser.isInitialised();
	}

	@Override
	public boolean isInitialisedWithWarnings() {

		// The local variable shadows the field and is only the field cast to its concrete class,
		// to reach methods the Initialiser type does not expose.
		SdkInitialiser initialiser = (SdkInitialiser) FidoSdkImpl.this.initialiser;
		
		// Reports "initialised with warnings" by returning whether the initialiser recorded any
		// errors.
		return initialiser.hasErrors();
	}

	@Override
	public List<com.qualevik.fido.client.sdk.core.Error> getInitialiseWarnings() {
		
		SdkInitialiser initialiser = (SdkInitialiser) FidoSdkImpl.this.initialiser;
		
		return initialiser.getErrors();
	}

	@Override
	public IUafClientOperation initialise(Bundle initConfig, IUafInitialiseCallback callback) {

		// Call the initialise handler.
		initialiser.initialise(initConfig, null, callback);

		return (IUafClientOperation) initialiser;
	}

	@Override
	public IUafClientOperation initialise(Bundle initConfig, CaptureFragmentFactory captureFactory, IUafInitialiseCallback callback) {

		// Call the initialise handler.
		initialiser.initialise(initConfig, captureFactory, callback);

		return (IUafClientOperation) initialiser;
	}

	@Override
	public IUafClientOperation register(String username, IUafRegistrationCallback callback) {
		
		// No options bundle is sent; only the three-argument overload passes one through.
		registrationHandler.register(username, null, callback);

		return (IUafClientOperation)registrationHandler;
	}

	@Override
	public IUafClientOperation register(String username, IUafRegistrationExCallback callback) {

		registrationHandler.register(username, null, callback);

		return (IUafClientOperation)registrationHandler;
	}

	@Override
	public IUafClientOperation register(String username, Bundle options, IUafRegistrationExCallback callback) {

		registrationHandler.register(username, options, callback);

		return (IUafClientOperation)registrationHandler;
	}

	@Override
	public IUafClientOperation notifyUafResult(String uafMessage, short statusCode) {

		// A null callback means the caller gets only the returned handle, with no result callback.
		notificationHandler.notify(uafMessage, statusCode, null);
		return (IUafClientOperation)notificationHandler;
	}

	@Override
	public IUafClientOperation notifyUafResult(String uafMessage, short statusCode, INotifyUafResultCallback callback) {

		notificationHandler.notify(uafMessage, statusCode, callback);
		return (IUafClientOperation)notificationHandler;
	}

	@Override
	public IUafClientOperation notifyUafResult(String uafMessage, short statusCode, INotifyResultCallback callback) {

		notificationHandler.notify(uafMessage, statusCode, callback);
		return (IUafClientOperation)notificationHandler;
	}

	@Override
	public IUafClientOperation authenticate(String username, IUafAuthenticationCallback callback) {
		
		// Overloads without a filter default to UnregisteredEmbedded before reaching the full
		// form.
		return authenticate(username, IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded, callback);
	}

	@Override
	public IUafClientOperation authenticate(String username, IFidoSdk.AuthenticatorFilter filter, IUafAuthenticationCallback callback) {

		// Options are null here; only the overloads taking a Bundle pass options to
		// startAuthentication.
		authenticationHandler.startAuthentication(username, null, filter, callback);
		return (IUafClientOperation) authenticationHandler;
	}

	@Override
	public IUafClientOperation authenticate(String username, IUafAuthenticationExCallback callback) {
		
		return authenticate(username, IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded, callback);
	}

	@Override
	public IUafClientOperation authenticate(String username, IFidoSdk.AuthenticatorFilter filter, IUafAuthenticationExCallback callback) {

		authenticationHandler.startAuthentication(username, null, filter, callback);
		return (IUafClientOperation) authenticationHandler;
	}

	@Override
	public IUafClientOperation authenticate(String username, AuthenticationCallback callback) {

		return authenticate(username, IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded, callback);
	}

	@Override
	public IUafClientOperation authenticate(String username, IFidoSdk.AuthenticatorFilter filter, AuthenticationCallback callback) {

		authenticationHandler.startAuthentication(username, null, filter, callback);
		return (IUafClientOperation) authenticationHandler;
	}

	@Override
	public IUafClientOperation authenticate(String username, Bundle options, AuthenticationCallback callback) {

		return authenticate(username, options, IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded, callback);
	}

	@Override
	public IUafClientOperation authenticate(String username, Bundle options, IFidoSdk.AuthenticatorFilter filter, AuthenticationCallback callback) {

		authenticationHandler.startAuthentication(username, options, filter, callback);
		return (IUafClientOperation) authenticationHandler;
	}

	@Override
	public IUafClientOperation generateOOTP(OOTPGenerationParams params, OOTPGenerationCallback callback) {

		// Each field of params is read before the call, so a null params throws
		// NullPointerException here.
		ootpGenerator.generateOtp(authenticationHandler, params.getAppID(), params.getUsername(), params.getAuthenticatorFilter(), params.getMode(), callback);
		
		return (IUafClientOperation) ootpGenerator;
	}

	@Override
	public int getOOTPTimeToLive() {

		// Comes straight from the generator's remaining time, so it reflects whatever OTP the
		// shared generator last produced.
		return ootpGenerator.getRemainingTime();
	}
		
	@Override
	public IUafClientOperation deregister(String keyID, IUafDeregistrationCallback callback) {

		deregistrationHandler.deregisterKey(keyID, callback);
		return (IUafClientOperation) deregistrationHandler;
	}

	@Override
	public IUafClientOperation discover(IUafDiscoverCallback callback) {
		
		discoveryHandler.discoverAsync(callback);
		return (IUafClientOperation) discoveryHandler;
	}

	@Override
	public DiscoveryData discover() throws UafProcessingException {
		
		// Synchronous variant: returns the discovery data directly and lets UafProcessingException
		// propagate instead of using a callback.
		return discoveryHandler.discover();
	}
	
	@Override
	public IUafClientOperation checkPolicy(String username, IUafCheckPolicyCallback callback) {
		
		// Unlike authenticate, the filterless form passes a null filter rather than
		// UnregisteredEmbedded.
		policyChecker.checkPolicy(username, null, callback);
		return (IUafClientOperation) policyChecker;
	}

	@Override
	public IUafClientOperation checkPolicy(String username, IFidoSdk.AuthenticatorFilter filter, IUafCheckPolicyCallback callback) {

		policyChecker.checkPolicy(username, filter, callback);
		return (IUafClientOperation) policyChecker;
	}
	
	@Override
	public IUafClientOperation checkForRegistrations(String username, String aaid, String key, IUafCheckForRegistrationsCallback callback) {

		// The lookup takes key, username, aaid here, but key, aaid, username in the three query
		// methods below.
		registrationLookup.checkForRegistrations(key, username, aaid, callback);
		return (IUafClientOperation) registrationLookup;
	}

	@Override
	public Authenticator[] checkForUnsupportedAuthenticators(String[] aaidsDeleted) {

		// Returns the authenticators left after excluding the given AAIDs.
		return operationHandler.getAuthenticatorsExcluding(aaidsDeleted);
	}

	@Override
	public AuthenticatorReg[] getMatchingAuthenticatorList(String username, String aaid, String key) {

		return registrationLookup.getRegistrations(key, aaid, username);
	}

	@Override
	public AuthenticatorReg[][] getMatchingAuthenticators(String username, String aaid, String key) {

		return registrationLookup.getRegistrationSets(key, aaid, username);
	}

	@Override
	public boolean isRegistered(String username, String aaid, String key) {

		// Returns the lookup's isRegistered2 result unchanged.
		return registrationLookup.isRegistered2(key, aaid, username);
	}

	@Override
	public boolean isSdkAuthenticator(String aaid) {

		return registrationLookup.isAuthenticatorEnabled(aaid);
	}

	@Override
	public Bundle getStatus() {
		
		return statusProvider.getDeviceInfo();
	}

	@Override
	public void reset(@NonNull IUafDeregistrationCallback callback) {
	
		// Removes registrations for all users, reporting through the callback only since nothing
		// is returned.
		resetHandler.deregisterAll(callback);
	}

	@Override
	public void reset(String username, @NonNull IUafDeregistrationCallback callback) {
	
		// A null aaid is passed so the deregistration is not narrowed to one authenticator.
		resetHandler.deregister(username, null, callback);
	}

	@Override
	public void reset(String username, String aaid, @NonNull IUafDeregistrationCallback callback) {
	
		resetHandler.deregister(username, aaid, callback);
	}
	
	@Override
	public boolean hasValidKeys(String username) {

		return keyManager.hasValidKeys(username);
	}

	@Override
	public boolean hasValidKeys(String username, String aaid) {

		return keyManager.hasValidKeys(username, aaid);
	}

	@Override
	public Keys getKeys(String username) {

		return keyManager.getKeys(username);
	}

	@Override
	public Keys getKeys(String username, String aaid) {

		return keyManager.getKeys(username, aaid);
	}

	@Override
	public boolean startLocator(ILocationListener locationListener) {
		// Uses the context stored by the constructor; the result is decided by the latitude read
		// immediately after starting.
		LocationTracker.getInstance().start(SdkState.getInstance().getContext(), locationListener);
		// Float.MAX_VALUE marks an unknown position.
		return LocationTracker.getInstance().getLatitude() != 3.4028234663852886E38;
	}

	@Override
	public void stopLocator() {
		// Stops tracking with the same stored context that startLocator used.
		LocationTracker.getInstance().stop(SdkState.getInstance().getContext());
	}

}
