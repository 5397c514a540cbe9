package com.qualevik.fido.client.sdk.uaf.intent;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * Maps the codes a UAF client returns to SDK Error values. The codes are not contiguous (8, 10 and
 * 11 are absent), so lookups must match by value, never by ordinal.
 */
public enum ErrorCode {
	
	/**
	 * Indicates there is no error.
	 */
	NO_ERROR(0, Error.NO_ERROR),

	/**
	 * Indicates the FIDO client is busy handling a previous request.
	 */
	WAIT_USER_ACTION(1, Error.WAIT_USER_ACTION), 

	/**
	 * HTTP was used as communications protocol and https was not used.
	 */
	INSECURE_TRANSPORT(2, Error.INSECURE_TRANSPORT), 

	/**
	 * The user has canceled the operation.
	 */
	USER_CANCELLED(3, Error.USER_CANCELLED), 

	/**
	 * There is no intersection of supported versions for the FIDO protocol.
	 */
	UNSUPPORTED_VERSION(4, Error.UNSUPPORTED_VERSION), 

	/**
	 * The request has to be declined by the FIDO client due to no suitable authenticator.
     */
	NO_SUITABLE_AUTHENTICATOR(5, Error.NO_SUITABLE_AUTHENTICATOR), 

	/**
	 * The server's response was incorrect.  Note that this may be a genuine error sent by the server or may be the result of using an incorrect server address. 
	 */
	PROTOCOL_ERROR(6, Error.PROTOCOL_ERROR), 

	/**
	 * The appID is not allowed by the facetID.
	 */
	UNTRUSTED_FACET_ID(7, Error.UNTRUSTED_FACET_ID),

	/**
	 * The key corresponding to an already discovered or registered authenticator disappeared permanently.
	 */
	KEY_DISAPPEARED_PERMANENTLY(9, Error.KEY_DISAPPEARED_PERMANENTLY),

	/**
	 * The requested operation is denied by the authenticator. The authenticator might have a policy configured that blocks this type of request. 
	 */
	AUTHENTICATOR_ACCESS_DENIED(12, Error.AUTHENTICATOR_ACCESS_DENIED),

	/**
	 * The authenticator could not perform the user transaction verification.
	 */
	INVALID_TRANSACTION_CONTENT(13, Error.INVALID_TRANSACTION_CONTENT),

	/**
	 * The authenticator was not able to complete the requested operation in time.
	 */
	USER_NOT_RESPONSIVE(14, Error.USER_NOT_RESPONSIVE),

	/**
	 * The authenticator is lacking resources (e.g. storage) to serve the request.
	 */
	INSUFFICIENT_AUTHENTICATOR_RESOURCES(15, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES),

	/**
	 * User has locked out the device.
	 */
	USER_LOCKOUT(16, Error.USER_LOCKOUT),

	/**
	 * Biometric user is not enrolled.
	 */
	USER_NOT_ENROLLED(17, Error.USER_NOT_ENROLLED),

	/**
	 * Unknown error.
	 */
	UNKNOWN((short)255, Error.UNEXPECTED_ERROR);

	private final short code;

	private final Error sdkError;

	public short getCode() {
		return code;
	}

	public Error getSdkError() {
		return sdkError;
	}

	/**
	 * Takes an int so constants can use plain literals, then narrows it to short. UNKNOWN's 255
	 * still fits in a short.
	 */
	private ErrorCode(int code, Error sdkError) {
		this.code = (short)code;
		this.sdkError = sdkError;
	}

	/**
	 * Linear scan by value. An unmatched code, such as the -1 default used when the extra is
	 * absent, returns UNKNOWN.
	 */
	public static ErrorCode fromCode(short code) {
		for (ErrorCode v : values()) {
			if (v.getCode() == code) {
				return v;
			}
		}
		return UNKNOWN;
	}
}
