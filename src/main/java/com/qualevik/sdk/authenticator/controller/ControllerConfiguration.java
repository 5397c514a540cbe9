package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * The operations that are required for all controller configuration classes.
 */
public interface ControllerConfiguration {

    /**
     * The authentication mode.
     */
    enum AuthenticationMode {
        /**
         * Enroll
         */
        ENROL,

        /**
         * Normal verification
         */
        VERIFY,

        /**
         * Verification + Re-enrol
         */
        VERIFY_AND_REENROL
    }

    /**
     * Returns the authentication mode. This will determine if the controller will perform
     * enrolment, verification or verification + re-enrollment on authentication.
     * @return the authentication mode
     */
    AuthenticationMode getAuthenticationMode();

    boolean getBooleanExtension(String extensionId, boolean def);

    double getDoubleExtension(String extensionId, double def);

    String getExtension(String extensionId, String def);

    /**
     * Request-side values. getResponseExtensions holds values sent back;
     * BaseClientCaptureController writes "info.attempts" and "info.locked" there.
     */
    Bundle getExtensions();

    /**
     * Gets the capture processing factor.
     * @return The capture processing factor.
     */
    Authenticator.Factor getFactor();

    float getFloatExtension(String extensionId, float def);

    /**
     * BaseClientCaptureController reads "lock.max.attempts" through this, passing 5 as def.
     */
    int getIntegerExtension(String extensionId, int def);

    Bundle getResponseExtensions();

    /**
     * Gets the processing type.
     * @return The processing type.
     */
    Authenticator.Type getType();

    /**
     * Returns true if the controller is used for enrolment
     * @return true if used for enrolment
     */
    boolean isEnrol();

    boolean isExtensionPresent(String extensionId);

    /**
     * Returns true if the current operation is a registration operation
     * @return true for registration operation, false for authentication
     */
    boolean isRegistration();

    void putResponseExtension(String extensionId, String value);

}
