package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fidosdklib.R;

/**
 * A UAF client error type.
 * 
 */
public class Error {
    /**
     * Every constant below is built when this class is first loaded. That means the context from
     * SdkState must already be usable then, and each message is read once in the locale active at
     * that moment. Codes below 160 follow the UAF status numbering, with 0 meaning success. The
     * SDK's own codes run from 160 to 181, with 255 for anything unexpected.
     */
    private int code;
    private String message;
    private Authenticator authenticator;

    /**
     * SDK has not been initialised. You must initialise the SDK before using.
     */
    public static Error SDK_NOT_INITIALISED = new Error(160, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_sdk_not_initialized));

    /**
     * SDK had already been initialised.
     */
    public static Error SDK_ALREADY_INITIALISED = new Error(161, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_sdk_already_initialized));

    /**
     * Unable to load client.
     */
    public static Error FIDO_UAF_CLIENT_NOT_FOUND = new Error(162, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_client_not_found));

    /**
     * The user account chosen by the user didn't match the user account being authenticated/registered
     */
    public static Error INVALID_USER_ACCOUNT_CHOSEN = new Error(164, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_invalid_user_account_chosen));
    
    /**
     * SDK is initialising.
     */
    public static Error SDK_INITIALISING = new Error(167, SdkState.getInstance().getContext()
    		    .getString(R.string.uaf_error_sdk_initializing));

    /**
     * ADoS compatibility error.
     */
    public static Error ADOS_COMPATIBILITY_ERROR = new Error(168, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_ados_compatibility));

    /**
     * A backup authenticator was chosen by the user.
     */
    public static Error BACKUP_AUTHENTICATOR_CHOSEN = new Error(169, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_backup_authenticator_chosen));

    /**
     * Cryptographic operation failed.
     */
    public static Error SIGNATURE_FAILURE = new Error(170, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_signature_failure));

    /**
     * User is not authenticated.
     */
    public static Error USER_NOT_AUTHENTICATED = new Error(171, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_user_not_authenticated));

    /**
     * Verification failed.
     */
    public static Error VERIFICATION_FAILED = new Error(172, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_verification_failed));

    /**
     * Enrol failed.
     */
    public static Error ENROL_FAILED = new Error(173, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_enrol_failed));

    /**
     * Authenticator not supported on the server.
     */
    public static Error AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER = new Error(174, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_authenticator_not_supported_on_server));

    /**
     * User locked on server.
     */
    public static Error USER_LOCKED_ON_SERVER = new Error(175, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_user_locked_on_server));

    /**
     * The SDK license has not been verified.
     */
    public static Error LICENSE_NOT_VERIFIED = new Error(176, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_license_not_verified));

    /**
     * The SDK license has expired.
     */
    public static Error LICENSE_EXPIRED = new Error(177, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_license_expired));

    /**
     * The SDK license does not contain any authenticator information.
     */
    public static Error LICENSE_NO_AUTHENTICATORS = new Error(178, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_license_no_authenticators));

    /**
     * The app can be debugged.
     */
    public static Error APP_CAN_BE_DEBUGGED = new Error(179, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_app_can_be_debugged));

    /**
     * The app is running in an emulator.
     */
    public static Error APP_RUNNING_IN_AN_EMULATOR = new Error(180, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_app_running_in_an_emulator));

    /**
     * The device is rooted.
     */
    public static Error DEVICE_ROOTED = new Error(181, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_device_rooted));

    /**
     * Unexpected error.
     */
    public static Error UNEXPECTED_ERROR = new Error(255, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_unexpected));

    /**
     * The UAF operation was successful.
     */
    public static Error NO_ERROR = new Error(0, SdkState.getInstance().getContext().getString(R.string.uaf_error_none));

    /**
     * Wait user action.
     */
    public static Error WAIT_USER_ACTION = new Error(1, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_wait_user_action));

    /**
     * Insecure transport.
     */
    public static Error INSECURE_TRANSPORT = new Error(2, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_insecure_transport));

    /**
     * User cancelled.
     */
    public static Error USER_CANCELLED = new Error(3, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_user_cancelled));

    /**
     * Unsupported version.
     */
    public static Error UNSUPPORTED_VERSION = new Error(4, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_unsupported_version));

    /**
     * No suitable authenticator.
     */
    public static Error NO_SUITABLE_AUTHENTICATOR = new Error(5, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_no_suitable_authenticator));

    /**
     * Protocol error.
     */
    public static Error PROTOCOL_ERROR = new Error(6, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_protocol));

    /**
     * Untrusted facet ID.
     */
    public static Error UNTRUSTED_FACET_ID = new Error(7, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_untrusted_facet_id));

    /**
     * Key disappeared permanently
     */
    public static Error KEY_DISAPPEARED_PERMANENTLY = new Error(9, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_key_disappeared_permanently));

    /**
     * Authenticator access denied.
     */
    public static Error AUTHENTICATOR_ACCESS_DENIED = new Error(12, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_authenticator_access_denied));

    /**
     * Invalid transaction content.
     */
    public static Error INVALID_TRANSACTION_CONTENT = new Error(13, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_invalid_transaction_content));

    /**
     * User not responsive.
     */
    public static Error USER_NOT_RESPONSIVE = new Error(14, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_user_not_responsive));

    /**
     * Insufficient authenticator resources.
     */
    public static Error INSUFFICIENT_AUTHENTICATOR_RESOURCES = new Error(15, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_insufficient_authenticator_resources));

    /**
     * User lockout.
     */
    public static Error USER_LOCKOUT = new Error(16, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_user_lockout));

    /**
     * User not enrolled.
     */
    public static Error USER_NOT_ENROLLED = new Error(17, SdkState.getInstance().getContext()
        .getString(R.string.uaf_error_user_not_enrolled));

    /**
     * Constructor for error
     * 
     * @param code
     *            The error code
     * @param message
     *            The error message.
     */
    public Error(int code, String message) {
        // The message is kept as given, and the authenticator stays null.
        this.code = code;
        this.message = message;
    }

    /**
     * Constructor for a specific error and authenticator
     * 
     * @param error
     *            The error whose code and message are copied
     * @param authenticator
     *            The authenticator that caused the error
     */
    public Error(Error error, Authenticator authenticator) {
        // Copies only the code and message, leaving the shared constant untouched, so each failure
        // can carry its own authenticator. A null error throws NullPointerException.
        this.code = error.code;
        this.message = error.message;
        this.authenticator = authenticator;
    }

    /**
     * Returns the error message.
     * 
     * @return The error message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the error code.
     * 
     * @return The error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the authenticator details, if any.
     * 
     * @return The authenticator if one was set, otherwise null.
     */
    public Authenticator getAuthenticator() {
        // Null unless the two-argument constructor that takes an Authenticator was used.
        return authenticator;
    }

    /**
     * Returns a string representation of the error object, containing the error code and message.
     * 
     * @return The string representation of the object.
     */
    @Override
    public String toString() {
        // The authenticator is left out of this text.
        return "Code: " + code + ", Message: " + message;
    }
}
