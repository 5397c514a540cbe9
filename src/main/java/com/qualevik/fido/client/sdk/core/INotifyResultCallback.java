package com.qualevik.fido.client.sdk.core;

/**
 * Receives both the expiry warnings and the confirmation OTP of a result notification.
 */
public interface INotifyResultCallback extends INotifyUafResultCallback, IConfirmationOtpListener {
}
