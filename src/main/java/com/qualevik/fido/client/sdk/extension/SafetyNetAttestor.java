/*
 * Gets a SafetyNet attestation for a UAF session and reports it to the callback as a bundle entry
 * under "fido.uaf.safetynet". It runs only when that setting has a value and no custom extension
 * overrides it. The nonce is a padded URL-safe Base64 SHA-256 of the session id, wrapped in a
 * small JSON object. Every outcome, including errors, is delivered through callback.onSuccess. A
 * short marker string stands in for a JWS result when Play services are unavailable ("p"), the
 * service call fails ("a") or building the request throws ("e").
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;
import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fidosdklib.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class SafetyNetAttestor implements ExtensionRequestHandler {

    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    ExtensionRegistry settings;
    {
        settings = SettingsHolder.getSettings();
    }

    @Override
    public void handle(final UafSession session, final ResultCallback callback) {
        String nvp = settings.getStringOrDefault("fido.uaf.safetynet", null);
        // Both conditions must hold. If the setting is missing, or a custom extension already
        // supplies this key, the handler does nothing and reports null.
        if (nvp != null && !settings.hasCustomExtension("fido.uaf.safetynet")) {
            int playStatus = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(SdkState.getInstance().getContext());
            // Any Play services status other than SUCCESS skips the network call and reports the
            // "p" marker, so the caller never waits on an attestation that cannot run.
            if (playStatus == ConnectionResult.SUCCESS) {
                requestAttestation(session, callback);
            } else {
                // Google API not available.
                Logger.debug("Google API not available. Result of isGooglePlayServicesAvailable: " + playStatus);
                Bundle b = new Bundle();
                b.putString("fido.uaf.safetynet", "p");
                callback.onSuccess(b);
            }
        } else {
            // A null bundle tells the callback that there is nothing to add, while still
            // completing the request.
            callback.onSuccess(null);
        }
    }

    private void requestAttestation(UafSession session, final ResultCallback callback) {
        // One bundle is shared by whichever listener fires. The success and failure paths each put
        // a single value and then hand the bundle to onSuccess.
        final Bundle b = new Bundle();
        try {
            // The session id becomes the challenge, which ties the attestation to this UAF
            // session.
            byte[] request = buildRequestJson(session.sessionId);
            Task<SafetyNetApi.AttestationResponse> task =
                    SafetyNet.getClient(SdkState.getInstance().getContext()).attest(request,
                            SdkState.getInstance().getContext().getString(R.string.google_api_key));
            task
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                            String jwsResult = attestationResponse.getJwsResult();
                            b.putString("fido.uaf.safetynet", jwsResult);
                            callback.onSuccess(b);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // An error occurred while communicating with the service.
                            b.putString("fido.uaf.safetynet", "a");
                            callback.onSuccess(b);
                        }
                    });
        } catch (Exception e) {
            // This catches errors thrown before the task is created. That includes the
            // RuntimeException from AttestationRequest when hashing fails.
            b.putString("fido.uaf.safetynet", "e");
            callback.onSuccess(b);
        }

    }

    /**
     * The JSON is converted with String.getBytes(), which uses the platform default character set.
     */
    private byte[] buildRequestJson(String nonce) {
        AttestationRequest request = new AttestationRequest(nonce);
        return gson.toJson(request).getBytes();
    }

    /**
     * Serialises as {"b":"S256","c":<nonce>}. The single-letter keys come from the SerializedName
     * annotations.
     */
    private class AttestationRequest {
        // JSON keys of the serialised nonce payload
        @SerializedName("b")
        private String hashAlgorithm = "S256";
        @SerializedName("c")
        private String nonce;

        public AttestationRequest(String challenge) {
            byte[] hashed = null;
            try {
                hashed = CryptoUtils.sha256((short) 1, challenge.getBytes());
            } catch (Exception e) {
                Logger.error("Failed to generate final challenge hash for SafetyNet nonce.");
                throw new RuntimeException("Failed to generated final challenge hash for SafetyNet nonce.", e);
            }
            // Padded, URL-safe Base64 of the 32-byte hash.
            this.nonce = UafMessageUtils.encodeBase64URLSafeStringWithPadding(hashed);
        }
    }

}
