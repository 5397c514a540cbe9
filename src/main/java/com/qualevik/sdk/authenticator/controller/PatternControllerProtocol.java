package com.qualevik.sdk.authenticator.controller;

/**
 * Defines the operations required for pattern capture controllers.
 */
public interface PatternControllerProtocol extends CaptureControllerProtocol {

    /**
     * Authenticates the pattern.
     * @param pattern The pattern (ie touchpoints) as an array of integers (leave pattern in memory for as short a time as possible).
     * @param listener The listener which will receive completion event.
     */
    void authenticatePattern(int[] pattern, CaptureCompleteListener listener);

    /**
     * Gets the maximum number of allowed touch points for the pattern.
     * @return The maximum number of allowed touch points for the pattern.
     */
    int getMaxNumberOfTouchPoints();

    /**
     * Gets the minimum number of required touch points for the pattern.
     * @return The minimum number of required touch points for the pattern.
     */
    int getMinNumberOfTouchPoints();

    /**
     * Registers the pattern locally.
     * @param pattern The pattern (ie touchpoints) as an array of integers (leave pattern in memory for as short
     * a time as possible)
     * @param listener The listener which will receive completion event
     * @return The resulting operation status
     */
    AuthenticatorError registerPattern(int[] pattern, CaptureCompleteListener listener);

    /**
     * Performs local validation on the supplied pattern.
     * @param pattern  The pattern (ie touchpoints) as an array of integers (leave pattern in memory for as short
     * a time as possible)
     * @return The result of local validation.
     */
    AuthenticatorError validatePattern(int[] pattern);
}
