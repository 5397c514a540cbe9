package com.qualevik.fido.client.sdk.notification;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.ClientRegistry;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationParams;
import com.qualevik.fido.client.sdk.authenticator.IntentClient;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IConfirmationOtpListener;
import com.qualevik.fido.client.sdk.core.INotifyResultCallback;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.model.UafClientIdentifier;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.state.UnlockExtensionHandler;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.asm.SessionStore;
import com.qualevik.fido.client.sdk.uaf.intent.SessionData;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * UafNotifyClient is responsible for executing the notify UAF result process. Developers
 * should use the {@link UafNotifyClient#notify(String, short, INotifyUafResultCallback)} method
 * to initiate the process passing in the UAF response message and UAF protocol status code.
 */
public class UafNotifyClient implements IUafClientOperation, NotifyOperation {

    /**
     * Non-null while a task is running, and reset in onPostExecute or onCancelled. Only one notify
     * runs at a time.
     */
    private NotifyTask notifyTask;
    /**
     * Only ever replaced with a non-null forwarder and never cleared, so once a callback has been
     * given it stays set for later calls.
     */
    private CallbackForwarder callbackForwarder;
    private UnlockExtensionHandler sessionState = new UnlockExtensionHandler();
    /**
     * Results of the last task, read in onPostExecute. They are cleared before each new task so
     * values from an earlier run are not delivered again.
     */
    private INotifyUafResultCallback.ExpiryWarning[] expiryWarnings;
    private String confirmationOtp;

    private ExpiryWarningSource expiryWarningSource = new ExpiryWarningProvider();

    /**
     * Notify UAF result. The responseJson param must have a value
     * passed to it. If additional SDK callbacks are required, the developer can
     * pass them in to the callback parameter. If not pass in {@code null}.
     *
     * @param responseJson UAF response message in JSON format.
     * @param uafProtocolStatus Success or error status code. {@code 1200} indicates
     * success.
     * @param callback Used to notify the caller of expiry warnings
     * {@link UafNotifyClient.CallbackForwarder}.
     */
    @Override
    public void notify(String responseJson, short uafProtocolStatus, INotifyUafResultCallback callback) {
        // A null callback keeps the forwarder from an earlier call. The forwarder is replaced even
        // while a task is running, so that task reports to this callback.
        if (callback != null) {
            callbackForwarder = new CallbackForwarder(callback);
        }
        startNotifyTask(responseJson, uafProtocolStatus);
    }

    /**
     * Notify UAF result. The responseJson param must have a value
     * passed to it. If additional SDK callbacks are required, the developer can
     * pass them in to the callback parameter. If not pass in {@code null}.
     *
     * @param responseJson UAF response message in JSON format.
     * @param uafProtocolStatus Success or error status code. {@code 1200} indicates
     * success.
     * @param callback Used to notify the caller of expiry warnings and the confirmation OTP
     * {@link CallbackForwarder}.
     */
    @Override
    public void notify(String responseJson, short uafProtocolStatus, INotifyResultCallback callback) {
        if (callback != null) {
            callbackForwarder = new CallbackForwarder(callback);
        }
        startNotifyTask(responseJson, uafProtocolStatus);
    }

    /**
     * Internal method to start the notify UAF result task unless one is already running.
     * @param responseJson UAF response message in JSON format.
     * @param uafProtocolStatus Success or error status code.
     */
    protected void startNotifyTask(String responseJson, short uafProtocolStatus) {
        Logger.debug("***************************");
        Logger.debug("SDK UAF NOTIFY RESULT START");
        Logger.debug("***************************");

        // A call made while a task runs is dropped without error. Its response and status are
        // never processed.
        if (notifyTask == null) {
            Logger.debug("Async task not running, go ahead...");

            // A null response throws NullPointerException, but only when no task is running, and
            // before the SDK state is checked.
            requireResponse(responseJson);

            SdkState sdkState = SdkState.getInstance();
            // If the SDK is inactive, this logs and returns without starting a task or calling
            // back.
            if (!sdkState.isActive()) {
                Logger.error("SDK not initialized.");
                return;
            }

            expiryWarnings = null; // clear any pending expiry warnings
            confirmationOtp = null; // clear any confirmation OTP
            notifyTask = new NotifyTask(responseJson, uafProtocolStatus);
            // AsyncTask.execute must be called on the main thread. onPostExecute then also runs
            // there.
            notifyTask.execute();
        } else {
            Logger.debug("Async task running, do nothing.");
        }
    }

    private void requireResponse(String response) {
        if (response == null) {
            throw new NullPointerException("uafResponse is null");
        }
    }

    /**
     * Notify external FIDO client
     * @param response UAF response message in JSON format.
     * @param uafProtocolStatus Success or error status code. Used by the UAF protocol
     * @param clientId Contains the identifier of the external FIDO client.
     */
    protected void notifyExternalClient(String response, short uafProtocolStatus, UafClientIdentifier clientId) {
        Logger.debug("Attempt to call notify UAF result on external UAF client with ID: " + clientId.toString());

        try {
            Intent intent = UafIntents.createCompletionIntent(response, uafProtocolStatus, null);
            com.qualevik.fido.client.sdk.uaf.intent.ClientRegistry.prepareIntent(intent, null);
            // look up the client matching the identifier provided
            UafClient client = ClientRegistry.getInstance().getClient(clientId.toString());

            // Only an IntentClient can receive the completion intent. Any other or missing client
            // is just logged.
            if (client instanceof IntentClient) {
                IntentClient intentClient = (IntentClient) client;
                intent.setComponent(new ComponentName(intentClient.getResolveInfo().activityInfo.packageName,
                        intentClient.getResolveInfo().activityInfo.name));
                // This flag is required because the activity is started from the SDK context,
                // which need not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Logger.debug("Send notify UAF result intent to client: " + clientId.toString());
                SdkState.getInstance().getContext().startActivity(intent);
            } else {
                Logger.debug("No UAF client found for notify UAF result intent. Client identifier: " + clientId.toString());
            }

        } catch (Throwable t) {
            // Everything is caught so that one failing client does not stop the loop in
            // onPostExecute over the remaining clients.
            Logger.error("Exception thrown preparing for notify UAF result on external UAF client");
            Logger.error(Logger.stackTraceToString(t));
        }
    }

    /**
     * Deregister the response's authenticators with each ASM in the session store.
     * @param response Registration response message.
     * @throws IOException Problem parsing the response.
     */
    protected void deregisterOtherAuthenticators(final RegistrationResponse response) throws IOException {
        // Each session store key is a client ID. A fresh deregistration message is built per
        // client. Results are only logged and never reach the caller.
        for (final Map.Entry entry : SessionStore.getInstance().entrySet()) {

            UafClient client = ClientRegistry.getInstance().getClient((String) entry.getKey());
            client.startDeregistration(buildDeregisterMessage(response), new DeregistrationOperation.DeregistrationCallback() {
                @Override
                public void onDeregistered() {
                    Logger.debug("Deregister complete with ASM: " + entry.getKey());
                }

                @Override
                public void onError(Error error) {
                    Logger.debug("Deregister failed with ASM: " + entry.getKey() + ", Error: [" + error + "]");
                }
            });

        }
    }

    /**
     * Construct DeregistrationParams object from the registration response.
     * @param response Registration response message.
     * @return The deregister message.
     * @throws IOException Problem parsing the request.
     */
    protected DeregistrationParams buildDeregisterMessage(RegistrationResponse response) throws IOException {
        // translate the registration response to a deregistration request
        DeregistrationParams params = new DeregistrationParams();

        /*
         * if appId is set, then use that value
         * otherwise use the origin value facetId
         */

        if (response.header.appID != null && response.header.appID.length() != 0) {
            // keyId receives the AppID here, or the calling app's facet ID when the AppID is null
            // or empty.
            params.keyId = response.header.appID;
        } else {
            // set up the calling app ID
            params.keyId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        }

        params.request = buildDeregistrationRequest(response);

        return params;
    }

    /**
     * Build deregister request object from response object.
     * @param response Response object.
     * @return The deregister request object
     * @throws IOException Problem parsing response.
     */
    protected DeregistrationRequest buildDeregistrationRequest(RegistrationResponse response) throws IOException {
        DeregistrationRequest request = new DeregistrationRequest();

        // reuse the response header as a deregistration header
        request.header = response.header;
        // The header object is shared, not copied, so this also sets the response's own header op
        // to Dereg.
        request.header.op = Operation.Dereg;

        List<DeregisterAuthenticator> authenticators = new ArrayList<DeregisterAuthenticator>();

        TlvParser parser = new TlvParser();
        // Each assertion is a base64url TLV document whose AAID and KEYID tags give one
        // authenticator entry. No assertions gives an empty array.
        for (AuthenticatorRegistrationAssertion assertion : response.assertions) {
            TlvDocument document = parser.parse(new TlvInput(UafMessageUtils.decodeBase64URL(assertion.assertion)), true);

            // The AAID bytes become a String using the platform default charset.
            String aaid = new String(document.getTags().get(TlvTag.TAG_AAID.value).value);
            byte[] keyId = document.getTags().get(TlvTag.TAG_KEYID.value).value;
            DeregisterAuthenticator deregisterAuthenticator = new DeregisterAuthenticator();
            deregisterAuthenticator.aaid = aaid;
            // The raw key ID bytes are re-encoded with uafEncodeKeyId, the same form deleteKey
            // uses for the key metadata lookups.
            deregisterAuthenticator.keyID = UafMessageUtils.uafEncodeKeyId(keyId);
            authenticators.add(deregisterAuthenticator);
        }

        request.authenticators = authenticators.toArray(new DeregisterAuthenticator[authenticators.size()]);
        return request;
    }

    /**
     * Internal class used to execute the notify UAF result process as an Android AsyncTask object.
     */
    protected class NotifyTask extends AsyncTask<Void, Void, Error> {

        private final String uafMessage;
        private final short responseCode;

        /**
         * Set only for a registration response with a status other than 1200. onPostExecute then
         * deregisters it with the ASMs in the session.
         */
        private RegistrationResponse pendingResponse;

        /**
         * Constructor
         * @param uafMessage UAF notify UAF result message.
         * @param responseCode UAF protocol status.
         * */
        NotifyTask(String uafMessage, short responseCode) {
            this.uafMessage = uafMessage;
            this.responseCode = responseCode;
        }

        /**
         * Runs off the main thread. A UafProcessingException returns its own error, and any other
         * Throwable becomes UNEXPECTED_ERROR, so the task never ends by throwing.
         */
        @Override
        protected Error doInBackground(Void... nothing) {
            Logger.debug("Notify UAF result. responseCode: " + responseCode + ".");

            try {
                UafProtocolMessageBase[] uafMsg = UafMessageUtils.validateUafMessage(uafMessage,
                        UafMessageUtils.OpDirection.Response, null);

                // Check that we have the right number of messages. There is only expected to be one
                if (uafMsg.length != 1) {
                    Logger.error("Invalid number of UAF messages in the request.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                int index = UafMessageUtils.getMostPreferredMessageIndex(uafMsg);
                UafProtocolMessageBase message = uafMsg[index];

                // This must run before the steps below, because key deletion and the confirmation
                // OTP read their extensions through SettingsHolder.
                SettingsHolder.initialize(message.header.exts);

                // 1200 is the UAF success status. Any other status for a registration response
                // means the keys named in its assertions are removed locally.
                if (message instanceof RegistrationResponse && responseCode != 1200) { // note: 1200 indicates success, so we can carry on in that case

                    pendingResponse = (RegistrationResponse) message;
                    // delete the keys used to register with this response
                    deleteKeysForResponse(pendingResponse);
                }

                // Warnings and the OTP are fetched only on a successful authentication and only
                // when a callback was given. A failure here fails the whole notify.
                if (message instanceof AuthenticationResponse && responseCode == 1200) {
                    sessionState.provideBundle(null);
                    if (callbackForwarder != null) {
                        INotifyUafResultCallback.ExpiryWarning[] pendingExpiryWarnings = expiryWarningSource.getExpiryWarnings();
                        expiryWarnings = pendingExpiryWarnings;
                        String confirmationOtp = fetchConfirmationOtp();
                        UafNotifyClient.this.confirmationOtp = confirmationOtp;
                    }
                }

            } catch (UafProcessingException e) {
                Logger.error("Notify UAF result failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable t) {
                Logger.error("Exception thrown during notify UAF result");
                Logger.error(Logger.stackTraceToString(t));

                return Error.UNEXPECTED_ERROR;
            }

            return Error.NO_ERROR;
        }

        @Override
        protected void onPostExecute(Error error) {
            // Cleared first so a new notify can start, whatever the outcome.
            notifyTask = null;
            Logger.debug("Notify UAF result post execute");

            // Code 0 is NO_ERROR. On any error the callback receives nothing and the error is only
            // logged.
            if (error.getCode() == 0) {
                try {
                    // pass the result on to any external clients in the session
                    Set<Map.Entry<String, String>> set = SessionData.getInstance().entries();
                    if (set.size() > 0) {
                        for (Map.Entry<String, String> entry : set) {
                            UafClientIdentifier clientId = new UafClientIdentifier(entry.getKey());
                            String response = entry.getValue();
                            notifyExternalClient(response, responseCode, clientId);
                        }
                    }
                    // Runs only after a rejected registration, since pendingResponse is null
                    // otherwise.
                    if (SessionStore.getInstance().entrySet().size() > 0 && pendingResponse != null) {
                        deregisterOtherAuthenticators(pendingResponse);
                    }

                } catch (Exception e) {
                    // Failures here are only logged and do not stop the callbacks below.
                    Logger.error("Exception thrown during notify UAF result");
                    Logger.error(Logger.stackTraceToString(e));
                }

                Logger.debug("******************************");
                Logger.debug("SDK UAF NOTIFY RESULT COMPLETE");
                Logger.debug("******************************");

                // Both values are set only when callbackForwarder was non-null, and it is never
                // reset to null, so these calls cannot hit null. An empty warning array is not
                // delivered.
                if (expiryWarnings != null && expiryWarnings.length > 0) {
                    callbackForwarder.onExpiryWarning(expiryWarnings);
                }
                if (confirmationOtp != null) {
                    callbackForwarder.onConfirmationOTP(confirmationOtp);
                }
            } else {
                Logger.error("Notify UAF result error. Code: " + error.getCode() + ". Message: " + error.getMessage());
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after cancellation, so the guard must also be cleared
            // here.
            notifyTask = null;
        }

        /**
         * Returns null when the OTP extension or the session key pair is absent. The OTP is
         * base64url text, RSA PKCS#1 v1.5 encrypted for the session key pair. Decoding or
         * decryption errors propagate and end as UNEXPECTED_ERROR.
         */
        protected String fetchConfirmationOtp() throws Exception {
            String otpEncrypted = SettingsHolder.getSettings()
                    .getStringOrDefault("com.qualevik.sdk.confirmationOTP", null);
            KeyPair bundleKey = SessionData.getInstance().getKeyPair();
            if (otpEncrypted != null && bundleKey != null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, bundleKey.getPrivate());
                byte[] otp = cipher.doFinal(Base64.decode(otpEncrypted, Base64.URL_SAFE));
                // The decrypted bytes are read with the platform default charset.
                return new String(otp);
            }

            // encrypted OTP or key pair not present
            return null;
        }

        /**
         * Keys are deleted one at a time. If one fails, the exception propagates and keys already
         * deleted stay deleted.
         */
        protected void deleteKeysForResponse(RegistrationResponse response) throws Exception {
            TlvParser parser = new TlvParser();
            for (AuthenticatorRegistrationAssertion assertion : response.assertions) {
                Logger.debug("Parse assertion: " + assertion.assertion);
                TlvDocument document = parser.parse(new TlvInput(UafMessageUtils.decodeBase64URL(assertion.assertion)), true);
                String aaid = new String(document.getTags().get(TlvTag.TAG_AAID.value).value);
                byte[] keyId = document.getTags().get(TlvTag.TAG_KEYID.value).value;

                // Same fallback as buildDeregisterMessage: the AppID, otherwise this app's facet
                // ID.
                String facetId = response.header.appID;
                if (facetId == null || facetId.length() == 0) {
                    facetId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
                }

                deleteKey(facetId, aaid, keyId);
            }
        }

        protected void deleteKey(String facetId, String aaid, byte[] keyId) throws Exception {

            String uafEncodedKeyId = UafMessageUtils.uafEncodeKeyId(keyId);

            Logger.debug("Attempt to delete key with AAID: " + aaid + " and keyID: " + uafEncodedKeyId);

            try {
                //see if the deregistered authenticator was an embedded or native
                UafClient.ClientType authnType = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);

                // Only Embedded and ADoS authenticators are asked to deregister the key. For any
                // other type, including an unknown AAID, only the metadata entry below is removed.
                if (authnType == UafClient.ClientType.Embedded || authnType == UafClient.ClientType.ADoS) {

                    //find out if this is the last key for this authenticator and app, if this is the last key, then the
                    //enrollment data may be deleted as well.

                    KeyRecord[] keyStates = SdkState.getInstance().getSettings().findByAaidAndAppId(aaid, facetId);

                    // Enrollment data is considered only when at most one key is left for this
                    // AAID and facet, that is, the one being deleted.
                    boolean deleteEnrollmentData = false;

                    //if this is the last key, then and only then, does it have to be determined whether the enrollment data must be
                    //deleted.

                    if (keyStates.length <= 1) {
                        String deleteEnrollmentDataExt = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.deleteEnrollmentData", "true");
                        Logger.debug("Delete enrolment data extension value: " + deleteEnrollmentDataExt);
                        // The extension defaults to "true". parseBoolean gives true only for
                        // "true" in any letter case, so any other value keeps the enrollment data.
                        deleteEnrollmentData = Boolean.parseBoolean(deleteEnrollmentDataExt);
                    }

                    // A missing record throws NullPointerException below, which is logged and
                    // rethrown like other failures. The metadata entry is then not removed.
                    KeyRecord keyRecord = SdkState.getInstance().getSettings().findByKeyIdAndAaid(aaid, uafEncodedKeyId);

                    ((SdkAuthenticatorWrapper) AuthenticatorStore.getInstance().getRecord(aaid)).getSdkAuthenticator().deregister(new String(keyId), keyRecord.getKeyStoreType(), deleteEnrollmentData);
                }
                //delete the key from the meta data database
                SdkState.getInstance().getSettings().updateCounters(aaid, uafEncodedKeyId);
            } catch (Exception e) {
                // The failure is logged, then rethrown so that deleteKeysForResponse and the task
                // see it.
                Logger.error("Failed to delete key with AAID: " + aaid + " and keyID: " + uafEncodedKeyId);
                Logger.error(Logger.stackTraceToString(e));

                //rethrow the exception to inform the invoker of this failure
                throw e;
            }
        }
    }


    /**
     * Adapts either callback type. Built from an INotifyUafResultCallback it has no OTP listener,
     * so a fetched OTP is dropped without notice.
     */
    private class CallbackForwarder implements INotifyResultCallback {

        private INotifyUafResultCallback uafCallback;
        private IConfirmationOtpListener otpListener;

        public CallbackForwarder(INotifyUafResultCallback notifyUafResultCallback) {
            if (notifyUafResultCallback != null) {
                uafCallback = notifyUafResultCallback;
            }
        }
        public CallbackForwarder(INotifyResultCallback notifyResultCallback) {
            if (notifyResultCallback != null) {
                // An INotifyResultCallback serves as both the warning callback and the OTP
                // listener.
                uafCallback = notifyResultCallback;
                otpListener = notifyResultCallback;
            }
        }

        @Override
        public void onExpiryWarning(INotifyUafResultCallback.ExpiryWarning[] list) {
            if (uafCallback != null) {
                uafCallback.onExpiryWarning(list);
            }
        }

        @Override
        public void onConfirmationOTP(String otp) {
            if (otpListener != null) {
                otpListener.onConfirmationOTP(otp);
            }
        }
    }

}
