/*
 * Implements the candidate-authenticator callback by signing an assertion for every holder it
 * receives, in iteration order. For each holder it saves the SDK authenticator's extensions in the
 * shared settings under the AAID and encoded key ID, builds the signed data from app ID, key ID
 * and optional transaction, signs it with the final challenge and stores the built assertion back
 * on the holder. The first signing failure stops the loop, so holders already processed keep their
 * assertions and later ones get none.
 */
package com.qualevik.fido.client.sdk.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;

/**
 * Signs the authentication assertion of each chosen authenticator.
 */
public class AssertionSigner implements CandidateAuthenticatorCallback<SdkAuthenticatorWrapper> {
    /**
     * Set once by a constructor and shared by every holder signed in one call.
     */
    private String appId;
    private String finalChallenge;
    private String keyId;
    private Transaction transaction;

    /**
     * Constructor for AssertionSigner without a transaction.
     *
     */
    AssertionSigner(@NonNull final String appId, @NonNull final String keyId, @NonNull final String finalChallenge) {
        this(appId, keyId, finalChallenge, null);
    }


    /**
     * Constructor for AssertionSigner with an optional Transaction.
     */
    AssertionSigner(@NonNull final String appId, @NonNull final String keyId, @NonNull final String finalChallenge, @Nullable final Transaction transaction) {
        this.appId = appId;
        this.keyId = keyId;
        this.finalChallenge = finalChallenge;
        this.transaction = transaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAuthenticatorsReady(Collection<SignedAssertionHolder<SdkAuthenticatorWrapper>> authenticators) throws Exception {

        for (SignedAssertionHolder<SdkAuthenticatorWrapper> holder : authenticators) {
            SdkAuthenticatorWrapper wrapper = holder.binding.getAuthenticator();
            byte[] signedData;

            // Must run before buildAuthAssertion below, which reads the extensions back from the
            // same settings by AAID.
            SettingsHolder.getSettings().storeAuthExtensions(wrapper.getAuthenticator().getAaid(), UafMessageUtils.uafEncodeKeyId(keyId), wrapper.getSdkAuthenticator().getExtensions());

            signedData = SignedDataBuilder.buildSignedData(wrapper, appId, keyId, transaction);

            byte[] signature;


            try {
                signature = wrapper.getSdkAuthenticator().sign(keyId, finalChallenge, signedData);
            } catch (Exception e) {
                Logger.error("Failed to sign assertion");
                Logger.error(Logger.stackTraceToString(e));
                // Any exception from sign, checked or not, becomes AUTHENTICATOR_ACCESS_DENIED
                // carrying the cause's localized message.
                throw new UafProcessingException(new com.qualevik.fido.client.sdk.core.Error(com.qualevik.fido.client.sdk.core.Error.AUTHENTICATOR_ACCESS_DENIED.getCode(), e.getLocalizedMessage()));
            }

            holder.assertion = SignedDataBuilder.buildAuthAssertion(signedData, signature, SettingsHolder.getSettings().getAuthExtensions(wrapper.getAuthenticator().getAaid()));

        }
    }


}
