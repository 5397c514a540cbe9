/*
 * Holds only string constants: the namespace name for each kind of authenticator, and the keys and
 * a few value strings used inside extension bundles. Nothing in this file reads them or ties a key
 * to its namespace; that link exists only through where a constant is placed.
 */
package com.qualevik.sdk.authenticator;

public class Extensions {


	// EYE Namespace
	public static final String EYE_NAMESPACE = "eye";


	// Face namespace
	public static final String FACE_NAMESPACE = "face";
	
	
	// Fingerprint Namespace
	public static final String FINGERPRINT_NAMESPACE = "finger";
	// Fingerprint Extension Keys
	public static final String FINGER_PLATFORM_API_ONLY = "platformApiOnly";
	public static final String FINGER_CANCEL_ON_LOSE_FOCUS = "cancelOnLoseFocus";
	public static final String FINGER_CANCEL_FRAGMENT_ON_AUTH_COMPLETE = "cancelFragmentOnAuthComplete";
	public static final String FINGER_SDK_LOCKING = "sdk.locking";
	public static final String FINGER_INVALIDATE_BY_ENROLLMENT = "enrollment.invalidate";
	
	
	// Passcode Namespace
	public static final String PASSCODE_NAMESPACE = "passcode";
	// Passcode Extension Keys
	public static final String PASSCODE_WEAK_CODES = "weakcodes";
	/**
	 * PASSCODE_WEAK_CODES, PASSCODE_LENGTH_MIN and PASSCODE_LENGTH_MAX have the same strings as
	 * the pattern keys below, so they stay distinct only while each namespace has its own bundle;
	 * a single Bundle holding both sets would merge them.
	 */
	public static final String PASSCODE_LENGTH_MIN = "length.min";
	public static final String PASSCODE_LENGTH_MAX = "length.max";
	public static final String PASSCODE_REQUIRED_REG_EX = "requiredRegEx";
	public static final String PASSCODE_DISALLOWED_REG_EX = "disallowedRegEx";
	public static final String PASSCODE_ALLOWED_REG_EX  = "allowedRegEx";
	/**
	 * PASSCODE_TYPE and PATTERN_TYPE are both "type", so the same merging rule applies to them.
	 */
	public static final String PASSCODE_TYPE = "type";
	public static final String TYPE_ALPHANUMERIC = "ALPHANUMERIC";
	public static final String TYPE_ALPHANUMERIC_WITH_SPECIAL_CHARS = "ALPHANUMERIC_EXT";
	public static final String TYPE_NUMERIC = "NUMERIC";
	public static final String DENY_CONSECUTIVE = "denyConsecutive";


	// Pattern Namespace
	public static final String PATTERN_NAMESPACE = "pattern";
	// Pattern Extension Keys
	public static final String PATTERN_WEAK_CODES = "weakcodes";
	/**
	 * A Bundle lookup uses only the string value, so a constant can be renamed freely, but
	 * changing its value changes which entry is found.
	 */
	public static final String PATTERN_LENGTH_MIN = "length.min";
	public static final String PATTERN_LENGTH_MAX = "length.max";
	public static final String PATTERN_TYPE = "type";
	public static final String PATTERN_INVALID = "invalid";


	// Silent Namespace
	public static final String SILENT_NAMESPACE = "silent";
	/**
	 * PasscodeTask reads the passcode from its options under this key; if the key is absent, the
	 * task fails at once with code 1009.
	 */
	public static final String VALUE = "value";


	// Silent registration keys
	public static final String SILENT_REGISTRATION = "silent.registration";
	/**
	 * SILENT_REGISTRATION2 has the same string as SILENT_NAMESPACE, so a lookup with either
	 * constant reaches the same entry.
	 */
	public static final String SILENT_REGISTRATION2 = "silent";
	public static final String SILENT_UI = "ui";


	// OTP Namespace
	public static final String OTP_NAMESPACE = "otp";
	/**
	 * The OTP keys mix prefixes ("ootp", "otp.", and one full dotted name), so each key has to be
	 * used exactly as written.
	 */
	public static final String OTP_SERVER_PUBLIC_KEY_CHAIN = "ootpKeyChain";
	public static final String OTP_ALGORITHM = "ootpAlgorithm";
	public static final String OTP_ROOT_CERTIFICATE = "com.qualevik.sdk.ootp.rootCert";
	public static final String OTP_CLIENT_PUBLIC_KEY = "otp.ecdhPubKey";
	public static final String OTP_CLIENT_PUBLIC_KEY_FORMAT = "otp.ecdhPubKeyFormat";
    public static final String OTP_VALUE = "otpValue";
    public static final String OTP_TIME_STEP = "ootpTimeStep";
    public static final String OTP_LENGTH = "ootpLength";

	/**
	 * MESSAGE has no namespace prefix, and the one string serves under any namespace.
	 */
	public static final String MESSAGE = "message";

	public static final String OTP_TRANSACTION_DATA = "transactionData";
	public static final String OTP_TRANSACTION_UI = "otpTransactionUI";

	/**
	 * The REQUIRED_*_COUNT keys and KEYBOARD_TYPE sit under the OTP heading only by their
	 * position; nothing in this file binds them to a namespace.
	 */
	public static final String REQUIRED_UPPER_CASE_COUNT = "requiredUpperCaseCount";
	public static final String REQUIRED_LOWER_CASE_COUNT = "requiredLowerCaseCount";
	public static final String REQUIRED_DIGIT_COUNT = "requiredDigitCount";
	public static final String REQUIRED_SYMBOL_COUNT = "requiredSymbolCount";
	public static final String REQUIRED_VARIETY_COUNT = "requiredVarietyCount";
	public static final String KEYBOARD_TYPE = "keyboardType";


	// Voice Namespace
	public static final String VOICE_NAMESPACE = "voice";
}
