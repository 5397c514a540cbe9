package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * The callbacks of a one-time password generation: those of the authentication it runs, and its
 * result.
 */
public interface OOTPGenerationCallback extends IChooseAccount, IChooseAuthenticator, IDisplayTransaction,
        IServerDataAuthenticate, IChooseBackupAuthenticator, IAuthenticationListener {

    void onOtpGenerated(String otp, String transactionData, Authenticator[] authenticators, Bundle extras);

    void onUafAuthenticationFailed(Error error);
}
