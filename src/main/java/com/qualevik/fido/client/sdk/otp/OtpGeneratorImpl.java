/*
 * Generates an OOTP by running a local UAF authentication built from a stored policy. generateOtp
 * checks its arguments and the SDK state, then starts a background task. The task turns the policy
 * into a one-request UAF Auth message, narrowed to key records stored for the user when a username
 * is given. On the main thread the task hands that message to the supplied AuthenticationStarter
 * together with OotpAuthenticationCallback. That callback reads the OTP value and transaction data
 * from the extensions of OTP-factor assertions, and passes every other event straight to the
 * caller's OOTPGenerationCallback. getRemainingTime separately reports the seconds left in the
 * current time slice.
 */
package com.qualevik.fido.client.sdk.otp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.auth.AuthenticationStarter;
import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.time.NtpTrustedTime;
import com.qualevik.sdk.authenticator.time.TrustedTimeUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that deals with the generation of the OOTP.
 */
public class OtpGeneratorImpl implements IUafCancellableClientOperation, OtpGenerator {

    /**
     * This field lets cancelAuthenticationUI forward to the starter of the latest generateOtp
     * call. Because generateOtp casts that starter to this interface, the starter must implement
     * it or the cast throws ClassCastException.
     */
    private IUafCancellableClientOperation currentOperation;
    /**
     * HTML escaping is disabled so that characters such as <, >, = and & in the request JSON are
     * written literally.
     */
    private Gson gson;
    /**
     * Holds the caller's callback for the current generation. Each generateOtp call overwrites it,
     * and both the task and the intercepting callback read it.
     */
    private OOTPGenerationCallback ootpCallback;

    /**
     * Passed to the authentication starter as the intercepting callback. Every method forwards to
     * ootpCallback, so it only works once ootpCallback has been set.
     */
    protected AuthenticationCallback authenticationCallback = new OotpAuthenticationCallback();

    public OtpGeneratorImpl() {
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    @Override
    public void generateOtp(AuthenticationStarter authenticationProcessor, String appId, String username, IFidoSdk.AuthenticatorFilter authenticatorFilter, IFidoSdk.OOTPGenerationMode mode, OOTPGenerationCallback ootpGenerationCallback) {
        Logger.debug("***************************");
        Logger.debug("SDK UAF GENERATE OOTP START");
        Logger.debug("***************************");

        // This check comes first because every later failure, including those from
        // validateParameters, is reported through this callback.
        if (ootpGenerationCallback == null) {
            throw new NullPointerException("ootpGenerationCallback is null");
        }

        // Must be assigned before validation, because validateParameters reports failures through
        // authenticationCallback, which forwards to this field.
        this.ootpCallback = ootpGenerationCallback;

        // On false the failure has already been reported, and nothing else runs.
        if (validateParameters(authenticationProcessor, authenticatorFilter, mode)) {

            currentOperation = (IUafCancellableClientOperation) authenticationProcessor;

            SdkState sdkState = SdkState.getInstance();

            if (sdkState.isActive()) {
                // Refresh NTP time.
                NtpTrustedTime.getInstance().forceRefresh(null);
                // Perform the OOTP generation in a background thread.
                OtpGenerationTask authTask = new OtpGenerationTask(authenticationProcessor, appId, username, authenticatorFilter, mode);
                // Policy parsing and key-record lookups run off the calling thread. The
                // authentication itself starts from onPostExecute.
                authTask.execute();
            } else {
                // No task runs when the SDK is inactive. The failure goes straight to the caller.
                ootpGenerationCallback.onUafAuthenticationFailed(Error.SDK_NOT_INITIALISED);
            }
        }
    }

    /*
    Implements the method that gets the time remaining for the current OOTP.
     */
    @Override
    public int getRemainingTime() {
        int timeInterval;
        try {
            // A failure to read the interval is rethrown unchecked, so callers get an exception
            // instead of a default value.
            timeInterval = BundleSanitizer.getOtpTimeInterval();
        } catch (Exception e) {
            throw new RuntimeException("Failed to get OOTP time interval.", e);
        }

        // Get current time. Divide by 1000 for Unix time.
        long currentTime = (TrustedTimeUtils.getCurrentTime().getTime().getTime()) / 1000;

        // Compute the time window for the current time.
        TimeWindow oTimeWindow = computeTimeWindow(currentTime, timeInterval);

        // Only the remaining seconds are returned. The slice counter is computed but not exposed.
        return oTimeWindow.remainingSeconds;
    }

    /*
    Computes the current OOTP time window counter, based on the provided time and passed in time window slice second parameters.
    (The time window counter is a rolling (by remaining seconds) count identifier, for example "4531145" that identifies the current slice.)
     */
    private TimeWindow computeTimeWindow(long time, int timeIntervalSeconds) {

        TimeWindow oTimeWindow = new TimeWindow();

        // Integer division gives the index of the slice that contains time. For example, time 1000
        // with interval 30 gives counter 33, the slice from 990 to 1019. An interval of 0 would
        // throw ArithmeticException here.
        oTimeWindow.counter = time / timeIntervalSeconds;

        // Get the remaining seconds of slice.
        long remainingMilliseconds = timeIntervalSeconds - (time - (oTimeWindow.counter * timeIntervalSeconds));
        // Continuing the example, 30 - (1000 - 990) = 20 seconds remain. The result ranges from 1
        // to the interval and is never 0: at time 990 it is the full 30.
        oTimeWindow.remainingSeconds = (int) remainingMilliseconds;

        return oTimeWindow;
    }

    /**
     * Only these three arguments are checked; appId and username may be null. The first null found
     * is logged and reported as UNEXPECTED_ERROR through the intercepting callback, so exactly one
     * failure is reported.
     */
    private boolean validateParameters(AuthenticationStarter authenticationProcessor, IFidoSdk.AuthenticatorFilter authenticatorFilter, IFidoSdk.OOTPGenerationMode mode) {
        if (authenticationProcessor == null) {
            Logger.error("authenticationProcessor is null");
            authenticationCallback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
            return false;
        }
        if (authenticatorFilter == null) {
            Logger.error("authenticatorFilter is null");
            authenticationCallback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
            return false;
        }
        if (mode == null) {
            Logger.error("mode is null");
            authenticationCallback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
            return false;
        }

        return true;
    }

    @Override
    public void cancelAuthenticationUI() {
        // currentOperation is null until a call passes validation, so cancelling before then does
        // nothing.
        if (currentOperation != null) {
            currentOperation.cancelAuthenticationUI();
        }
    }

    private class OtpGenerationTask extends AsyncTask<Void, Void, Error> {

        /**
         * Written in doInBackground and read in onPostExecute. It is set only when the policy
         * exists and filtering succeeds.
         */
        private String requestJson;

        private final AuthenticationStarter authenticationProcessor;
        private final String appId;
        private final String username;
        private final IFidoSdk.AuthenticatorFilter filter;
        private final IFidoSdk.OOTPGenerationMode mode;

        OtpGenerationTask(AuthenticationStarter authenticationProcessor, String appId, String username, IFidoSdk.AuthenticatorFilter filter, IFidoSdk.OOTPGenerationMode mode) {
            this.authenticationProcessor = authenticationProcessor;
            this.appId = appId;
            this.username = username;
            this.filter = filter;
            this.mode = mode;
        }

        @Override
        protected Error doInBackground(Void... params) {
            Error error;

            try {
                // Retrieve the OOTP policy
                String ootpPolicy = OtpPolicyStore.getPolicy();

                // A missing policy is reported with the same NO_SUITABLE_AUTHENTICATOR code as a
                // policy that filtering empties.
                if (ootpPolicy == null) {
                    Logger.error("No OOTP policy found.");
                    throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
                }

                requestJson = buildRequestJson(ootpPolicy);

                // Reached only if buildRequestJson did not throw. onPostExecute starts
                // authentication only when the returned error's code is 0.
                error = Error.NO_ERROR;

            } catch (UafProcessingException ppe) {
                Logger.error("OOTP Generation failed. Error: [" + ppe.getError() + "]");
                error = ppe.getError();

            } catch (Throwable t) {
                Logger.error("Exception thrown during OOTP generation");
                Logger.error(Logger.stackTraceToString(t));
                error = Error.UNEXPECTED_ERROR;
            }

            return error;
        }

        protected String buildRequestJson(String ootpPolicy) {
            // The message is a JSON array holding one request with only the header and policy set.
            // Gson leaves other null fields out by default.
            AuthenticationRequest[] requests = new AuthenticationRequest[1];
            requests[0] = new AuthenticationRequest();
            requests[0].header = buildOperationHeader();
            requests[0].policy = buildPolicy(ootpPolicy);
            return gson.toJson(requests);
        }

        protected Policy buildPolicy(String ootpPolicy) {
            Policy policy = new Policy();
            // The stored policy must be JSON for a two-level MatchCriteria array.
            // filterAuthenticators keeps an outer entry only if every criterion inside it finds
            // keys.
            policy.accepted = gson.fromJson(ootpPolicy, MatchCriteria[][].class);

            // With no username, the policy is used exactly as stored.
            if (username != null) {
                filterAuthenticators(policy);
            }

            return policy;
        }

        protected OperationHeader buildOperationHeader() {
            OperationHeader header = new OperationHeader();
            header.op = Operation.Auth;
            header.upv = new Version(1, 0);
            header.appID = appId;

            // Only SignWithOTP adds this extension. Other modes send a header without exts.
            if (mode == IFidoSdk.OOTPGenerationMode.SignWithOTP) {
                header.exts = new Extension[1];
                header.exts[0] = new Extension();
                header.exts[0].id = "com.qualevik.otp.otpTransactionUI";
                header.exts[0].data = "true";
            }

            return header;
        }

        protected void filterAuthenticators(Policy policy) {
            // Load the offline authenticator(s) and modify the policy json so that only the authenticators that have been registered offline are allowed.
            Map<String, KeyRecord[]> foundAuthenticators = new HashMap<>();
            List<MatchCriteria[]> policies = new ArrayList<>();

            // A null or empty appId falls back to the app's facet id for the key-record lookup.
            String offlineFacetId = appId;
            if ((offlineFacetId == null) || (offlineFacetId.length() == 0)) {
                offlineFacetId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            }

            // Example: with accepted [[A],[B,C]] and keys stored only for A and B, [A] is kept and
            // pinned to A's first key id. [B,C] is dropped at C, leaving [[A]].
            for (MatchCriteria[] matchCriteria : policy.accepted) {
                boolean notFound = false;
                for (MatchCriteria criteria: matchCriteria) {
                    KeyRecord[] authenticators = findAuthenticators(foundAuthenticators, criteria, offlineFacetId);
                    if ((authenticators == null) || (authenticators.length == 0)) {
                        notFound = true;
                        break;
                    }
                    // NOTE: This code only supports one offline authenticator.
                    // To support multiple offline authenticators we would need
                    // to clone the policy
                    criteria.keyIDs = new String[1];
                    // Pins the criterion to the first matching key record, so authentication can
                    // only use that key.
                    criteria.keyIDs[0] = authenticators[0].getKeyId();
                }
                if (!notFound) {
                    policies.add(matchCriteria);
                }
            }

            if (policies.size() == 0) {
                // No suitable offline authenticators found. Cannot continue.
                Logger.error("No suitable authenticators found for generating OOTP.");
                // Thrown inside doInBackground's try block, so the caller receives
                // NO_SUITABLE_AUTHENTICATOR.
                throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
            }

            policy.accepted = policies.toArray(new MatchCriteria[policies.size()][]);
        }

        protected KeyRecord[] findAuthenticators(Map<String,KeyRecord[]> foundAuthenticators, MatchCriteria criteria, String offlineFacetId) {
            // Lookups are cached by AAID for one filtering pass, null or empty results included,
            // so each AAID is queried only once. Only the first AAID of a criterion is used, and a
            // criterion with no AAID entries throws, which becomes UNEXPECTED_ERROR.
            if (foundAuthenticators.containsKey(criteria.aaid[0])) {
                return foundAuthenticators.get(criteria.aaid[0]);
            }
            KeyRecord[] keyRecords = SdkState.getInstance().getSettings()
                    .findByAaidAppIdAndUsername(criteria.aaid[0], offlineFacetId, username);
            foundAuthenticators.put(criteria.aaid[0], keyRecords);
            return keyRecords;
        }

        @Override
        protected void onPostExecute(Error error) {
            Logger.debug("Generate OOTP post execute");

            // Runs on the main thread. On success, results come back through the intercepting
            // callback rather than directly to the caller.
            if (error.getCode() == 0) {
                /*
                Launch the authentication processor
                 */
                authenticationProcessor.startAuthentication(requestJson, null, filter, authenticationCallback);
            } else {
                Logger.error("Generate OOTP error. Code: " + error.getCode() + ". Message: " + error.getMessage());

                // Covers both the missing-policy case and unexpected exceptions from the
                // background step.
                ootpCallback.onUafAuthenticationFailed(error);
            }
        }
    }

    /*
    Callback class to support the interception of the authentication callback functions.
     */
    protected class OotpAuthenticationCallback extends AuthenticationCallback {

        /*
        Receives the UAF authentication response message produced by authentication.
        */
        @Override
        public void onUafAuthenticationComplete(String jwt) {

            // These stay null unless an assertion comes from an Embedded or ADoS client with the
            // OTP factor, in which case onOtpGenerated receives nulls. With several such
            // assertions, the last matching extension wins.
            String otpValue = null;
            String transactionData = null;
            Authenticator[] authenticators = null;

            try {
                // Only the first response is used, and one output authenticator is produced per
                // assertion.
                AuthenticationResponse[] responses = (AuthenticationResponse[]) UafMessageUtils.validateUafMessage(jwt, UafMessageUtils.OpDirection.Response, Operation.Auth);

                authenticators = new Authenticator[responses[0].assertions.length];

                for (int i = 0; i < responses[0].assertions.length; i++) {

                    // The AAID is read from the assertion's TLV data and used to look up the
                    // client binding.
                    String aaid = extractAaid(responses[0].assertions[i]);

                    ClientAuthenticatorBinding clientAuthenticatorBinding = AuthenticatorStore.getInstance().getEntry(aaid);
                    authenticators[i] = clientAuthenticatorBinding.getAuthenticator().getAuthenticator();

                    // Check whether there's any extension data to be extracted.
                    if ((clientAuthenticatorBinding.getClient().getType() == UafClient.ClientType.Embedded)
                            || (clientAuthenticatorBinding.getClient().getType() == UafClient.ClientType.ADoS)) {

                        // For these client types the authenticator must be an
                        // SdkAuthenticatorWrapper. Any other type makes the cast throw, which is
                        // caught below as UNEXPECTED_ERROR.
                        com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator = ((SdkAuthenticatorWrapper) clientAuthenticatorBinding.getAuthenticator()).getSdkAuthenticator();

                        if (sdkAuthenticator.getFactor() == com.qualevik.sdk.authenticator.Authenticator.Factor.OTP) {

                            // exts must be non-null here or the loop throws. Unknown extension ids
                            // are ignored.
                            for (Extension extension : responses[0].assertions[i].exts) {
                                switch (extension.id) {
                                    case "com.qualevik.otpValue":
                                        otpValue = extension.data;
                                        break;
                                    case "com.qualevik.transactionData":
                                        transactionData = extension.data;
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (UafProcessingException ppe) {
                Logger.error("OOTP Generation Completion failed. Error: [" + ppe.getError() + "]");
                // Failures go through this class's own failure method and return before
                // onOtpGenerated, so the caller gets exactly one outcome.
                this.onUafAuthenticationFailed(ppe.getError());
                return;
            } catch (Throwable t) {
                Logger.error("Exception thrown during OOTP generation completion");
                Logger.error(Logger.stackTraceToString(t));
                this.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
                return;
            }

            Logger.debug("******************************");
            Logger.debug("SDK UAF GENERATE OOTP COMPLETE");
            Logger.debug("******************************");

            // Reached only when every assertion was processed without an exception. An empty
            // Bundle is passed as the extras.
            ootpCallback.onOtpGenerated(otpValue, transactionData, authenticators, new Bundle());
        }

        protected String extractAaid(AuthenticatorSignAssertion assertion) {
            // The assertion is URL-safe Base64 of TLV data. A parse error is rethrown unchecked
            // and ends up as UNEXPECTED_ERROR in onUafAuthenticationComplete.
            TlvInput input = new TlvInput(Base64.decode(assertion.assertion, Base64.URL_SAFE));
            TlvParser parser = new TlvParser();

            TlvDocument document;
            try {
                document = parser.parse(input, false);
            } catch (Exception e) {
                Logger.error("Invalid sign assertion.");
                throw new RuntimeException("Invalid sign assertion.", e);
            }
            Map<?, ?> tlvs = document.getTags();
            TlvValue value = (TlvValue) tlvs.get(TlvTag.TAG_AAID.value);
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            // A missing AAID tag leaves value null, and this line then throws.
            String aaid = new String(value.value);
            return aaid;
        }

        /*
        Errors are returned here.
        */
        @Override
        public void onUafAuthenticationFailed(Error error) {
            // This method and all the overrides below forward unchanged to the caller's callback.
            // Only completion is intercepted.
            ootpCallback.onUafAuthenticationFailed(error);
        }

        @Override
        public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback selectedAuthenticatorCallback) {
            ootpCallback.chooseAuthenticator(authenticators, selectedAuthenticatorCallback);
        }

        @Override
        public void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo) {
            ootpCallback.onChooseBackupAuthenticator(backupAuthenticatorInfo);
        }

        @Override
        public void onAuthenticationAttemptFailed(Authenticator authenticatorThatFailed, Bundle bundle) {
            ootpCallback.onAuthenticationAttemptFailed(authenticatorThatFailed, bundle);
        }

        @Override
        public void onServerData(String serverData, IServerDataAuthenticateCallback serverDataCallback) {
            ootpCallback.onServerData(serverData, serverDataCallback);
        }

        @Override
        public void displayTransaction(Transaction displayTransaction, IDisplayTransactionCallback transactionConfirmationDisplayCallback) {
            ootpCallback.displayTransaction(displayTransaction, transactionConfirmationDisplayCallback);
        }

        @Override
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            ootpCallback.chooseAccount(accounts, callback);
        }

        @Override
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
            ootpCallback.onPagedUIAuthenticatorsReady(pagedUIAuthenticators);
        }

    }

    /*
     * Class to provide the OOTP counter and remaining seconds values.
     */
    private class TimeWindow {

        /**
         * Index of the time slice: Unix seconds divided by the interval.
         */
        long counter;
        /**
         * Seconds until the slice ends, ranging from 1 to the interval.
         */
        int remainingSeconds;

    }

}
