package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;
import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.state.Keys;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;

import java.util.List;

/**
 * The interface exposed by the SDK which defines the public SDK API.
 */
public interface IFidoSdk {
	
    /**
     * The status field for the app ID value.
     */
    public static final String SDK_STATUS_APP_ID = "appId";
    
    /**
     * The status field for the device ID value.
     */
    public static final String SDK_STATUS_DEVICE_ID = "deviceId";
    
    /**
     * The status field for the notification token value.
     */
    public static final String SDK_STATUS_NOTIFICATION_TOKEN = "notificationToken";

    /**
     * The status field for the device object.
     */
    public static final String SDK_STATUS_DEVICE = "device";
    
    /**
     * The status field for the device name value.
     */
    public static final String SDK_STATUS_NAME = "name";

    /**
     * The status field for the device make value.
     */
    public static final String SDK_STATUS_MAKE = "make";

    /**
     * The status field for the device model value.
     */
    public static final String SDK_STATUS_MODEL = "model";

    /**
     * The status field for the device OS version value.
     */
    public static final String SDK_STATUS_OS_VERSION = "osVersion";

    /**
     * The status field for the device and SDK environment object.
     */
    public static final String SDK_STATUS_ENVIRONMENT = "environment";

    /**
     * The status field for the SDK version value.
     */
    public static final String SDK_STATUS_SDK_VERSION = "sdkVersion";

    /**
     * Filters for the authenticators considered in an operation.
     */
    public enum AuthenticatorFilter {
        /**
         * No filter.
         */
        None,
        /**
         * Unregistered embedded authenticators.
         */
        UnregisteredEmbedded,
        /**
         * Unregistered authenticators.
         */
        Unregistered

    }
    
    /**
     * Enum for options for generating the OOTP.
     */
    public enum OOTPGenerationMode {
    	/**
    	 * Specifies an OOTP is to be generated for identification purposes.
    	 */
    	IdentifyWithOTP,
    	/**
    	 * Specifies an OOTP is to be generated for signing.
    	 */
    	SignWithOTP;
    }

    /**
     * The style of UI to use when displaying the authenticator choice.
     * 
     * The enum values are:<br>
     * <p>
     * Standard - uses {@link IChooseAuthenticator}.<br>
     * <p>
     * Paged - supports pagination through the available authenticators.<br>
     * <p>
     * PagedMultipleChoice - supports the same as Paged, with the selection of multiple authenticators.<br>
     */
    public enum AuthenticatorChoiceUI {
        /**
         * Displays a simple list that enables the user to select an authenticator.
         */
        Standard,
        /**
         * Support pagination through the available authenticators but to only require the user to select a single authenticator.
         */
        Paged,
        /**
         * Support pagination through the available authenticators and also allow the user to select multiple authenticators.
         */
        PagedMultipleChoice;
    }

    /**
     * Enum for lock status states
     */
    public enum LockStatus {

        /**
         * The lock state cannot be determined.
         */
        Unknown,
        
        /**
         * The authenticator is locked
         */        
        Locked,
        
        /**
         * The authenticator is unlocked
         */        
        Unlocked;
    }
    
    /**
	 * Determines whether the SDK has initialised successfully.
	 * 
	 * @return true if the SDK has initialised, false otherwise.
	 */
	public boolean isInitialised();

    /**
     * Initialises the SDK asynchronously.
     * 
     * @see IUafInitialiseCallback
     * @param callback
     *            The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id and request id.
     */	
	IUafClientOperation initialise(IUafInitialiseCallback callback);
    
    /**
     * Initialises the SDK asynchronously.
     * 
     * @see IUafInitialiseCallback
     * @param configBundle
     *            The bundle containing the configuration data used to initialise the SDK.
     * @param factory
     *            A factory that will be used to create the capture fragments
     * @param callback
     *            The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id and request id.
     */	
	public IUafClientOperation initialise(final Bundle configBundle, final CaptureFragmentFactory factory, final IUafInitialiseCallback callback);

    /**
     * Initialises the SDK asynchronously.
     * 
     * @see IUafInitialiseCallback
     * @param configBundle
     *            The bundle containing the configuration data used to initialise the SDK.
     * @param callback
     *            The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation initialise(Bundle configBundle, IUafInitialiseCallback callback);    
    
    /**
     *  Return any non-fatal errors generated during initialisation of the SDK.
     *  @return The list of any non-fatal errors generated during initialisation.
     */
    List<Error> getInitialiseWarnings();
    
	/**
	 * Determine if any warnings were generated during initialisation.
     * @return true if initialisation has completed with warnings generated.
	 */ 
	boolean isInitialisedWithWarnings();

	/**
     * Returns the current SDK authenticator choice UI style.
     * 
     * @return The {@link AuthenticatorChoiceUI} enum value.
     */
	AuthenticatorChoiceUI getAuthenticatorChoiceUI();
	
    /**
     * Sets the SDK authenticator choice UI style. 
     * 
     * @param  authenticatorChoiceUI  The {@link AuthenticatorChoiceUI} to set
     * authenticators display style.
     */	
    void setAuthenticatorChoiceUI(AuthenticatorChoiceUI authenticatorChoiceUI);

    /**
     * Resets the SDK to its uninitialised state.
     * 
     * @param callback
     *            The callback to register for completion notifications.
     */
    void reset(@NonNull IUafDeregistrationCallback callback);

    /**
     * Resets the SDK for the specified application.
     * 
     * @param appID
     *            The app ID to reset the SDK for.
     * @param callback
     *            The callback to register for completion notifications.
     */
    void reset(String appID, @NonNull IUafDeregistrationCallback callback);
    
    /**
     * Resets the SDK for the specified application and user.
     * 
     * @param appID
     *            The app ID to reset the SDK for.
     * @param username
     *            The username you want to reset the SDK for.
     * @param callback
     *            The callback to register for completion notifications.
     */    
    void reset(String appID, String username, @NonNull IUafDeregistrationCallback callback);
    
    /**
     * Detect the presence of any Authenticators.
     * 
     * @return A DiscoveryData object containing information about the available authenticators.
     * @throws UafProcessingException
     *             if the discovery fails.
     */
    DiscoveryData discover() throws UafProcessingException;

    /**
     * Detect the presence of any Authenticators asynchronously.
     * 
     * @see IUafDiscoverCallback
     * @param callback
     *            The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id and request id.
     */        
    IUafClientOperation discover(IUafDiscoverCallback callback); 
    
    /**
     * Register for UAF registration operations.
     * 
     * @see IExternalUafRegistrationCallback
     * @see IChooseAuthenticator
     * @param username
     *            The username of the account that the registered Authenticator will authenticate.
     * @param callback
     *            The object implementing {@link IUafRegistrationCallback} which will receive the asynchronous response.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation register(String username, IUafRegistrationCallback callback);

    /**
     * Register for UAF registration operations.
     * 
     * @see IExternalUafRegistrationCallback
     * @see IChooseAuthenticator
     * @see IServerDataAuthenticate
     * @param username
     *            The username of the account that the registered Authenticator will authenticate.
     * @param callback
     *            The object implementing {@link IUafRegistrationExCallback} which will receive the asynchronous
     *            response.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation register(String username, IUafRegistrationExCallback callback);    
    
    /**
     * Register for UAF registration operations.
     * 
     * @see IExternalUafRegistrationCallback
     * @see IChooseAuthenticator
     * @see IServerDataAuthenticate
     * @param username
     *            The username of the account that the registered Authenticator will authenticate.
     * @param options
     *            Additional options to control use of this API.
     * @param callback
     *            The object implementing {@link IUafRegistrationExCallback} which will receive the asynchronous
     *            response.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation register(String username, Bundle options, IUafRegistrationExCallback callback);

    /**
     * Returns the authenticators registered for the specified appID and username.
     * @param appID The appID of interest
     * @param username The username whose registrations you want to check the authenticators for.
     * @param policyFilter An AAID to filter on.
     * @return A matrix of matching enrolled authenticators.
     */
    AuthenticatorReg[][]getMatchingAuthenticators(String appID, String username, String policyFilter);
    
    /**
     * Returns a list of authenticators that match the specified AAID.
     * @param appID The appID of interest.
     * @param username The username whose registrations you want to check the authenticators for.
     * @param aaid The AAID to filter on.
     * @return The list of matching enrolled authenticators.
     */
    AuthenticatorReg[] getMatchingAuthenticatorList(String appID, String username, String aaid);
    
    /**
     * Return whether an authenticator is registered for the specified appId and username.
     * @param appId The appID of interest
     * @param username The username whose registrations you want to check the authenticators for.
     * @param aaid The AAID of interest.
     * @return true if at least one matching authenticator is registered.
     */
    boolean isRegistered(String appId, String username, String aaid);
    
    /**
     * Deregister a specified user.
     * 
     * @param username
     *            The username to deregister.
     * @param callback
     *            The callback to register for completion notifications.
     */
    IUafClientOperation deregister(String username, IUafDeregistrationCallback callback);

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     * 
     * @see IExternalUafAuthenticationCallback
     * @see AuthenticatorFilter
     * @param username
     *            The username of the user to authenticate.
     * @param filter
     *           an enum {@link AuthenticatorFilter} used to filter the authenticators for the specified user.
     * @param callback
     *            The callback to register for completion notifications.
     */
    IUafClientOperation authenticate(String username, AuthenticatorFilter filter, AuthenticationCallback callback);

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     * 
     * @see IExternalUafAuthenticationCallback
     * @param username
     *            The username of the user to authenticate.
     * @param callback
     *            The callback to register for completion notifications.
     */
    IUafClientOperation authenticate(String username, AuthenticationCallback callback);

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     * 
     * @see IExternalUafAuthenticationCallback
     * @param username
     *            The username of the user to authenticate.
     * @param options
     *            Additional options to control use of this API.
     * @param callback
     *            The callback to register for completion notifications.
     */
    IUafClientOperation authenticate(String username, Bundle options, AuthenticationCallback callback);
    
    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     * 
     * @see IExternalUafAuthenticationCallback
     * @see AuthenticatorFilter
     * @param username
     *            The username of the user to authenticate.
     * @param options
     *            Additional options to control use of this API.
     * @param filter
     *           an enum {@link AuthenticatorFilter} used to filter the authenticators for the specified user.
     * @param callback
     *            The callback to register for completion notifications.
     */
    IUafClientOperation authenticate(String username, Bundle options, AuthenticatorFilter filter, AuthenticationCallback callback);

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     *
     * @see IExternalUafAuthenticationCallback
     * @see AuthenticatorFilter
     * @param username
     *            The username of the user to authenticate.
     * @param filter
     *           an enum {@link AuthenticatorFilter} used to filter the authenticators for the specified user.
     * @param callback
     *            The callback to register for completion notifications. This object must implement all the callbacks
     *            defined in the {@link IUafAuthenticationExCallback} interface.
     * @return Information object containing the uSDK callback id and request id.     
     */
    IUafClientOperation authenticate(String username, AuthenticatorFilter filter, IUafAuthenticationExCallback callback);

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     *
     * @see IExternalUafAuthenticationCallback
     * @see AuthenticatorFilter
     * @param username
     *            The username of the user to authenticate.
     * @param filter
     *           an enum {@link AuthenticatorFilter} used to filter the authenticators for the specified user.
     * @param callback
     *            The callback to register for completion notifications. This object must implement all the callbacks
     *            defined in the {@link IUafAuthenticationCallback} interface.
     * @return Information object containing the uSDK callback id and request id.     
     */
    IUafClientOperation authenticate(String username, AuthenticatorFilter filter, IUafAuthenticationCallback callback);

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     *
     * @see IExternalUafAuthenticationCallback
     * @param username
     *            The username of the user to authenticate.
     * @param callback
     *            The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation authenticate(String username, IUafAuthenticationCallback callback);    

    /**
     * Perform an authentication operation (assuming that the specified user has already been registered).
     *
     * @see IExternalUafAuthenticationCallback
     * @param username
     *            The username of the user to authenticate.
     * @param callback
     *            The callback to register for completion notifications. This object must implement all the callbacks
     *            defined in the {@link IUafAuthenticationExCallback} interface.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation authenticate(String username, IUafAuthenticationExCallback callback);

    /**
     * Sends the result of processing a notification to the ADoS.
     *
     * @param  notificationUrl      The notification url.
     * @param  status               The status code.
     * @param  callback             The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id.
     */
    IUafClientOperation notifyUafResult(final String notificationUrl, final short status, final INotifyResultCallback callback);
    
    /**
     * Sends the result of processing a notification to the ADoS.
     *
     * @param  notificationUrl      The notification url.
     * @param  status               The status code.
     * @param  callback             The callback to register for completion notifications.
     * @return Information object containing the uSDK callback id and request id.
     */        
    IUafClientOperation notifyUafResult(final String notificationUrl, final short status, final INotifyUafResultCallback callback);

    /**
     * Sends the result of processing a notification to the ADoS.
     *
     * @param  notificationUrl      The notification url.
     * @param  status               The status code.
     * @return Information object containing the uSDK callback id and request id.
     */
    IUafClientOperation notifyUafResult(final String notificationUrl, final short status);

    /**
     * Returns the state of the Keys class for a given user.
     * @param username The username to encapsulate in the Keys
     */
    public abstract Keys getKeys(String username);

    /**
     * Returns the state of the Keys class for a given username and appId.
     * @param appId The app to encapsulate in the Keys
     * @param username The username to encapsulate in the Keys
     */
    Keys getKeys(String appId, String username);

    /**
     * Returns whether   there are valid cryptographic keys for the specified user.
     * @param username The user of interest
     * @return true if there are valid keys
     */
    public boolean hasValidKeys(String username);

    /**
     * Returns whether   there are valid cryptographic keys for the specified app and user.
     * @param appId The app of interest
     * @param username The user of interest
     * @return true if there are valid keys.
     */
    public boolean hasValidKeys(String appId, String username);
    
    /**
     * Returns a bundle containing key information about the device overall and the SDK.
     * @return The bundle.
     */
    Bundle getStatus();
    
	/**
	 * Generate a One-Time OTP.
     * This is an asynchronous operation. The completed operation result is handled by the {@link OOTPGenerationCallback}.
     *
     * @param ootpGenParams parameters to control OOTP generation.
     * @param callback A callback implementing the {@link OOTPGenerationCallback}
     * @return Information object containing the uSDK callback id and request id.
	 */
	public IUafClientOperation generateOOTP(OOTPGenerationParams ootpGenParams, OOTPGenerationCallback callback);

    /**
     * Retrieve the OOTP time to live (ttl).
     * @return The time to live.
     */
    public int getOOTPTimeToLive();

    /**
     * Create a locator and start it.
     * 
     * @param listener a locator listener
     * @return boolean which returns true if the locator was started
     */
    public boolean startLocator(final ILocationListener listener);

    /**
     * Stop the locator.
     */
    public void stopLocator();
    
    /**
     * Perform unlock operation
     * @param appId the registered appId of the authenticator
     * @param username the username
     * @param aaid the aaid of the authenticator within the registration of interest
     */
    public void unlock(String appId, String username, String aaid);
    
    /**
     * Return the lock status of the authenticator
     * @param aaid the aaid of the authenticator of interest
     * @return The state of the lockStatus flag
     */
    public LockStatus getLockStatus(String aaid);
    
    /**
     * Check the list of installed authenticators and return details of any supported ones that don't appear in the
     * list of supported AAIDs provided.
     * 
     * @return An array of {@link Authenticator} objects.
     */
    Authenticator[] checkForUnsupportedAuthenticators(String[] supportedAAIDs);

	/**
	 * Unlike the registration queries above, this takes only an AAID, with no app ID or username.
	 */
	boolean isSdkAuthenticator(String aaid);

    /**
     * A UAF CheckPolicy call. This is an asynchronous operation.
     * @param request The request to check.
     * @param callback A callback implementing the {@link IUafCheckPolicyCallback}
     * @return Information object containing the uSDK callback id and request id.
     */
	IUafClientOperation checkPolicy(final String request, final IUafCheckPolicyCallback callback);

    /**
     * A UAF CheckPolicy call. This is an asynchronous operation.
     * @param request The request to check.
     * @param filter an enum {@link AuthenticatorFilter} used to filter the authenticators.
     * @param callback A callback implementing the {@link IUafCheckPolicyCallback}
     * @return Information object containing the uSDK callback id and request id.
    */
    IUafClientOperation checkPolicy(final String request, final AuthenticatorFilter filter, final IUafCheckPolicyCallback callback);

    /**
     * A UAF CheckForRegistrations call. This is an asynchronous operation.
     * @param userName The username whose enrolment you want to check for a match.
     * @param matchedAppID The appID used for the registration(s) of interest.
     * @param matchedAAID The AAID we want to check for.
     * @param callback A callback implementing the {@link IUafCheckForRegistrationsCallback}
     * @return Information object containing the uSDK callback id and request id.
    */
    IUafClientOperation checkForRegistrations(final String userName, final String matchedAppID, final String matchedAAID, final IUafCheckForRegistrationsCallback callback);
    
    /**
     * The parameter order differs from unlock: here the username comes first and the app ID
     * second. Unlike the other operations, it returns void, so the caller gets no
     * IUafClientOperation and no callback.
     */
    void reenrol(String userName, String appId, String aaid);
}
