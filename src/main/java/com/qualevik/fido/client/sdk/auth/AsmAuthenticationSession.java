/*
 * Authenticates through an external UAF ASM, one AAID at a time. For the AAID at currentIndex,
 * startAsmAuthentication builds an authenticate request, and sendAuthenticateRequest serialises it
 * and launches UafAsmAuthenticateActivity to deliver it. The ASM's answer comes back through
 * UafAuthenticationNotifier to onUafAuthenticationComplete or onUafAuthenticationFailed. A
 * successful answer is bound to the matching pending request on a background task, after which
 * currentIndex advances and the next AAID starts, until the pending requests go to
 * onAuthenticatorsReady. currentIndex indexes both getAaids() and getPendingRequests(), so the two
 * must be in the same order.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Intent;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.authenticator.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationOperation.AuthenticationUiCallback;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmResponse;
import com.qualevik.fido.client.sdk.model.AuthenticateIn;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.qualevik.fido.client.sdk.uaf.asm.SessionStore;
import com.qualevik.fido.client.sdk.uaf.asm.VersionSelector;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AsmAuthenticationSession extends UafOperationActivity<AuthenticatorWrapper> implements IExternalUafAuthenticationCallback {

    /**
     * Plain Gson, used both to serialise requests and to parse ASM responses.
     */
    private Gson gson = new Gson();
    private FinaliseAuthenticationTask finaliseTask;
    /**
     * Position in both the AAID array and the pending requests; advanced only after a successful
     * finalise and never reset in this class.
     */
    private int currentIndex = 0;

    /**
     * Calls the base startAuthentication first, then sends the request for the AAID at
     * currentIndex, which starts at 0.
     */
    @Override
    public void startAuthentication(AuthenticatorSet sdkAuthenticators, AuthenticationRequestParams authenticationRequestParams, AuthenticationUiCallback authenticationUiCallback) {
        super.startAuthentication(sdkAuthenticators, authenticationRequestParams, authenticationUiCallback);
        startAsmAuthentication();
    }

    /**
     * The raw response is stored under this ASM's ID before finalising; finalising parses it on a
     * worker thread and resumes on the main thread in onFinaliseResult.
     */
    @Override
    public void onUafAuthenticationComplete(String messageJson) {
        Logger.debug("UAF authentication with external UAF ASM succeeded.");
        SessionStore.getInstance().put(getManager().getId(), messageJson);
        // Finalise the authentication on a background thread
        finaliseTask = new FinaliseAuthenticationTask(messageJson);
        finaliseTask.execute();
    }

    /**
     * Reports the error wrapped with the current authenticator; currentIndex is not advanced, so
     * later AAIDs are not tried.
     */
    @Override
    public void onUafAuthenticationFailed(Error error) {
        Logger.error("ASM authentication failed. AAID: " + currentAaid() + ", Error: [" + error + "]");
        getCallback().onError(wrapError(error));
    }

    protected void startAsmAuthentication() {
        try {
            AsmAuthenticatorInfo authenticatorInfo = getAsmAuthenticatorInfo();
            // Select supported UPV (based on what's supported by the ASM)
            Version upv;
            // In strict mode the request header's UPV is used as it is; otherwise one is picked
            // from the versions the ASM reports. Either way a null result stops with
            // UNSUPPORTED_VERSION.
            if (UafIntents.isStrictUpvEnabled()) {
                upv = ((AuthenticationRequest) getContext().getCurrentMessage()).header.upv;
            } else {
                upv = VersionSelector.pickSupportedVersion(authenticatorInfo);
            }
            if (upv == null) {
                throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
            }

            AuthenticateIn authenticateIn = new AuthenticateIn();
            authenticateIn.appID = getContext().userId;
            authenticateIn.finalChallenge = getContext().sessionId;
            // Only the AAID named as the transaction authenticator gets the transaction; the
            // others authenticate with it left unset.
            if (currentAaid().equals(getAuthenticatorSet().getTransactionAaid())) {
                // If this is the transaction authenticator specify the transaction
                authenticateIn.transaction = ((AuthenticationRequest) getContext().getCurrentMessage()).transaction;
            }
            // Key IDs come from the auth manager for this AAID and the request's policy.
            authenticateIn.keyIDs = getContext().authManager.getAuthenticatorKeyIds(currentAaid(), ((AuthenticationRequest) getContext().getCurrentMessage()).policy);
            AuthenticateAsmRequest request = (AuthenticateAsmRequest) AsmRequestFactory.createAuthenticateRequest(
                    authenticatorInfo.authenticatorIndex, upv, authenticateIn).build();
            sendAuthenticateRequest(request);
        } catch (UafProcessingException e) {
            Logger.error("ASM authentication failed. Error: [" + e.getError() + "]");
            getCallback().onError(e.getError());
        } catch (Throwable e) {
            Logger.error("Exception thrown while performing ASM authentication");
            Logger.error(Logger.stackTraceToString(e));
            getCallback().onError(Error.UNEXPECTED_ERROR);
        }
    }

    protected void sendAuthenticateRequest(AuthenticateAsmRequest request) {
        Logger.debug("Send authentication request message to external UAF ASM: " + getManager().getId());
        // Serialise the request to JSON for the external UAF ASM
        String requestJson = gson.toJson(request);

        Logger.debug("Authentication request message: " + requestJson);

        // Register with the notifier, so it can inform us about complete or failure responses from the external UAF ASM
        UafAuthenticationNotifier.getInstance().setCallback(this);

        // Launch the activity to deliver the request to the external UAF ASM
        Intent startIntent = new Intent(SdkState.getInstance().getContext(), UafAsmAuthenticateActivity.class);
        startIntent.putExtra(UafAsmAuthenticateActivity.EXTRA_AUTHENTICATE_ASM_REQUEST, requestJson);
        startIntent.putExtra(UafAsmAuthenticateActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getId());
        // The context from SdkState may not be an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkState.getInstance().getContext().startActivity(startIntent);
    }

    protected class FinaliseAuthenticationTask extends AsyncTask<Void, String, Error> {

        private String responseJson;

        /**
         * The argument holds the ASM's response JSON, which processAuthenticationResponse parses.
         */
        FinaliseAuthenticationTask(String requestJson) {
            this.responseJson = requestJson;
        }

        @Override
        protected Error doInBackground(Void... params) {
            return finaliseAuthentication(params);
        }

        @Override
        protected void onPostExecute(Error error) {
            onFinaliseResult(error);
        }

        /**
         * Never throws: a UafProcessingException returns its own error and any other Throwable
         * returns UNEXPECTED_ERROR.
         */
        protected Error finaliseAuthentication(Void... params) {
            try {
                processAuthenticationResponse();
                return Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Finalise authentication failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable e) {
                Logger.error("Exception thrown during finalise authentication.");
                Logger.error(Logger.stackTraceToString(e));
                return Error.UNEXPECTED_ERROR;
            }
        }

        /**
         * With AAIDs [A, B], success for A moves currentIndex to 1 and starts B; success for B
         * makes it 2, equal to the length, so all pending requests are reported for the current
         * step. Any non-zero code stops the loop with a wrapped error.
         */
        protected void onFinaliseResult(Error error) {
            finaliseTask = null;
            Logger.debug("Finalise Authentication post execute");
            if (error.getCode() == 0) {
                currentIndex++;
                if (currentIndex < getAaids().length) {
                    startAsmAuthentication();
                } else {
                    getCallback().onAuthenticatorsReady(getContext().currentStep,
                            new AuthenticatorList<>(getPendingRequests()));
                }
            } else {
                Logger.error("Finalise authentication error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                getCallback().onError(wrapError(error));
            }
        }

        @Override
        protected void onCancelled() {
            finaliseTask = null;
        }

        /**
         * Parses the ASM response and lets AssertionBinder process it against just the current
         * pending request.
         */
        protected void processAuthenticationResponse() throws Exception {
            // Deserialise the UAF response message
            AuthenticateAsmResponse response = gson.fromJson(responseJson, AuthenticateAsmResponse.class);
            CandidateAuthenticatorCallback signer = new AssertionBinder(response,
                    getContext().authManager);
            List<SignedAssertionHolder> holders = new ArrayList<>(1);
            holders.add(currentAuthenticator());
            signer.onAuthenticatorsReady(holders);
        }
    }

    /**
     * Throws IndexOutOfBoundsException if there are fewer pending requests than the current
     * position requires.
     */
    protected SignedAssertionHolder<AuthenticatorWrapper> currentAuthenticator() {
        return getPendingRequests().get(currentIndex);
    }

    protected String currentAaid() {
        return getAaids()[currentIndex];
    }

    protected AsmAuthenticatorInfo getAsmAuthenticatorInfo() {
        return ((AsmAuthenticatorManager) getManager()).getAsmAuthenticatorInfo(currentAaid());
    }

    protected Authenticator getAuthenticatorInfo() {
        return currentAuthenticator().binding.getAuthenticator().getAuthenticator();
    }

    /**
     * Attaches the current authenticator's model, so it must be called while currentIndex still
     * points at a valid pending request.
     */
    protected com.qualevik.fido.client.sdk.core.Error wrapError(Error error) {
        return new com.qualevik.fido.client.sdk.core.Error(error, getAuthenticatorInfo());
    }

}
