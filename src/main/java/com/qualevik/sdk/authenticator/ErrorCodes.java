package com.qualevik.sdk.authenticator;

import com.qualevik.sdk.device.IXAErrorCodes;

/**
* Errors returned by the Authenticators.
**/
@SuppressWarnings("WeakerAccess")
public interface ErrorCodes extends IXAErrorCodes {

  	// Base value of the authenticator error codes
	int ERROR_BASE = 2000;
  	// Verification failed
	int ERROR_VERIFY_FAILED = 2001;
  	// Enroll failed
	int ERROR_ENROLL_FAILED = 2002;
  	// Maximum number of failed attempts was exceeded
	int ERROR_MAX_ATTEMPTS = 2003;
  	// User was not registered
	int ERROR_NOT_REGISTERED = 2004;
  	// No keys registered
	int ERROR_NO_KEYS = 2005;
	// Error returned when there is an issue with a license
	int ERROR_LICENSE = 2006;
	// Error returned when the fragment fails to initialize
	int ERROR_FRAGMENT_INIT = 2007;
	// Error returned when ADoS processing fails
    int ERROR_ADOS_PROCESSING = 2008;
  	// Enrollment quality check failed
	int ERROR_ENROLL_QUALITY = 2009;
	// Match failed
	int ERROR_MATCH_FAILED = 2010;
	// Camera error
	int ERROR_CAMERA = 2011;
	// Controller initialization failed
	int ERROR_CONTROLLER_INIT = 2012;

    // Palm error codes
  	// Wrong palm presented
	int ERROR_WRONG_PALM_LEFT = 1310;
	int ERROR_WRONG_PALM_RIGHT = 1311;
    // Palm liveness session started
    int ERROR_PALM_LIVENESS_STARTED = 1312;
    // Palm liveness failed
    int ERROR_PALM_LIVENESS = 1313;

	/**
	 * Success is 0. Authenticator failures are ERROR_BASE plus 1 to 12 (2001 to 2012), while the
	 * palm codes sit apart at 1310 to 1313, so a test on the 2000s misses palm errors.
	 */
	int NO_ERROR = 0;
}
