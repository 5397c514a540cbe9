/*
 * Checks on a background task whether any authenticator on the device satisfies the policy of a
 * UAF registration or authentication request. checkPolicy validates its arguments and the SDK
 * state, then starts a PolicyCheckTask; the task parses the request, resolves the facet ID and
 * asks the session's selector for matches. The resulting error code returns to the main thread,
 * where reportResult clears the running flag and calls either the success or the failure method of
 * the stored callback. The checkRunning flag lets only one check run at a time.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.UafRequestWithPolicy;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

public class PolicyCheckOperation implements IUafClientOperation, PolicyCheckApi {

    /**
     * True from task start until the result is reported or the task is cancelled; while set, new
     * checkPolicy calls are ignored.
     */
    private boolean checkRunning = false;

    private PolicyCheckTask task;
    /**
     * Callback of the running check, stored by checkPolicy and used by reportResult.
     */
    private IUafCheckPolicyCallback callback;

    protected class PolicyCheckTask extends AsyncTask<Void, Void, Error> {

        private final String uafRequest;
        private final IFidoSdk.AuthenticatorFilter filter;

        PolicyCheckTask(String uafRequest, IFidoSdk.AuthenticatorFilter filter) {
            this.uafRequest = uafRequest;
            this.filter = filter;
        }

        @Override
        protected Error doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread; all the work is in runPolicyCheck.
            return runPolicyCheck(params);
        }

        protected Error runPolicyCheck(Void... params) {
            Logger.debug("Check Policy for UAF request: " + uafRequest);

            try {
                // Parsing the request string yields an array of messages; anything other than
                // exactly one message is rejected as a protocol error.
                UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(uafRequest, UafMessageUtils.OpDirection.Request, null);

                if (messages.length != 1) {
                    Logger.error("Invalid number of UAF messages in the request.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                int index = UafMessageUtils.getMostPreferredMessageIndex(messages);

                // Only registration and authentication requests are accepted, and this check comes
                // before the cast to a request type that carries a policy.
                if (messages[index].header.op != Operation.Reg && messages[index].header.op != Operation.Auth) {
                    Logger.error("Invalid UAF operation: " + messages[index].header.op);
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                UafRequestWithPolicy preferredRequest = (UafRequestWithPolicy) messages[index];

                // Settings are loaded from this request's header extensions before selection;
                // KeystoreHardwareMatcher reads its hardware-only flag from these settings.
                SettingsHolder.initialize(preferredRequest.header.exts);

                // An absent or empty appID falls back to the facet ID derived from the SDK's
                // Android context.
                String facetID = preferredRequest.header.appID == null || preferredRequest.header.appID.length() == 0 ?
                        UafMessageUtils.getFacetId(SdkState.getInstance().getContext()) : preferredRequest.header.appID;

                AuthenticatorSelector authSelector = SdkState.getInstance().getSession();
                PolicyMatches matches = authSelector.selectAuthenticators(AuthenticatorStore.getInstance().getAuthenticators(),
                        preferredRequest.policy, facetID, filter, null);
                // Success needs at least one match; an empty result becomes
                // NO_SUITABLE_AUTHENTICATOR.
                if (matches.getMatches().length == 0) {
                    Logger.error("No suitable authenticators found.");
                    throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
                }
            }
            catch (UafProcessingException e) {
                Logger.error("Check UAF policy failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable th) {
                Logger.error("Exception thrown during check UAF policy");
                Logger.error(Logger.stackTraceToString(th));
                return Error.UNEXPECTED_ERROR;
            }

            return Error.NO_ERROR;
        }

        @Override
        protected void onPostExecute(Error result) {
            // onPostExecute runs on the main thread, so the callback is invoked there.
            reportResult(result);
        }

        protected void reportResult(Error result) {
            // The flag is cleared before the callback runs, so the callback itself may start a new
            // check.
            checkRunning = false;
            Logger.debug("Check UAF policy post execute");
            // A code of zero counts as success; any other code is passed with its message to the
            // failure method.
            if (result.getCode() == 0) {
                Logger.debug("Check UAF policy succeeded. At least one suitable authenticator found matching the supplied policy.");
                Logger.debug("*****************************");
                Logger.debug("SDK UAF CHECK POLICY COMPLETE");
                Logger.debug("*****************************");
                callback.onUafCheckPolicyComplete();
            } else {
                Logger.error("Check UAF policy error. Code: " + result.getCode() + ". Message: " + result.getMessage());
                callback.onUafCheckPolicyFailed(result.getCode(), result.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation resets the task and flag so a later checkPolicy can run; no callback
            // method is called.
            task = null;
            checkRunning = false;
        }
    }

    @Override
    public void checkPolicy(String uafRequest, IFidoSdk.AuthenticatorFilter filter, IUafCheckPolicyCallback callback) {

        Logger.debug("**************************");
        Logger.debug("SDK UAF CHECK POLICY START");
        Logger.debug("**************************");

        // A call made while a check runs is dropped, and its callback is never invoked.
        if (!checkRunning) {
            Logger.debug("Async task not running, go ahead...");

            // A null callback throws NullPointerException to the caller; a null request is
            // reported through the callback instead.
            if (!validateCheckArgs(uafRequest, callback)) {
                return;
            }

            if (!SdkState.getInstance().isActive()) {
                callback.onUafCheckPolicyFailed(Error.SDK_NOT_INITIALISED.getCode(),
                        Error.SDK_NOT_INITIALISED.getMessage());
                return;
            }

            // The flag and callback are set before execute, so a second call arriving during the
            // task is ignored.
            checkRunning = true;
            this.callback = callback;

            task = new PolicyCheckTask(uafRequest, filter);
            task.execute();
        } else {
            Logger.debug("Async task running, do nothing.");
        }
    }

    private boolean validateCheckArgs(String uafRequest, IUafCheckPolicyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("checkPolicyCallback is null");
        }

        if (uafRequest == null) {
            callback.onUafCheckPolicyFailed(Error.UNEXPECTED_ERROR.getCode(),
                    "uafRequest is null.");
            return false;
        }

        return true;
    }
}
