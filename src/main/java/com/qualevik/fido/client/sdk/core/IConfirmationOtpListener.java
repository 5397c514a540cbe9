package com.qualevik.fido.client.sdk.core;

/**
 * Receives the confirmation OTP that a server's result notification carries.
 */
public interface IConfirmationOtpListener {

    void onConfirmationOTP(String otp);
}
