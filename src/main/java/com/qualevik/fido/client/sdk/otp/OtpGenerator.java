package com.qualevik.fido.client.sdk.otp;

import com.qualevik.fido.client.sdk.auth.AuthenticationStarter;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;

/**
 * Starts OOTP generation through an authentication processor and reports how long the current OOTP
 * stays valid.
 */
public interface OtpGenerator {
    /**
     *
     * @param appId Application id to uniquely identify the SDK integration.
     * @param username Username of user to generate OOTP for.
     * @param ootpGenerationCallback Callbacks used by the SDK during OOTP generation, for example displaying the transaction to sign.
     */
    void generateOtp(
            AuthenticationStarter authenticationProcessor,
            String appId,
            String username,
            IFidoSdk.AuthenticatorFilter authenticatorFilter,
            IFidoSdk.OOTPGenerationMode mode,
            OOTPGenerationCallback ootpGenerationCallback);

    /**
     * Seconds left before the current OOTP time window ends.
     */
    int getRemainingTime();
}
