/*
 * Registers the chosen authenticators one at a time through an external ASM, and can undo those
 * registrations when the operation is aborted. For each AAID in turn, registerCurrent builds a
 * register request and hands it to an activity. The result comes back through
 * onUafRegistrationComplete or onUafRegistrationFailed, and a background task binds the returned
 * response to the matching entry before registrationIndex moves on. Once the last AAID is
 * finalised, the listener gets every entry. Aborting walks deregistrationIndex from zero up to
 * registrationIndex, sending one deregister request per entry that has a key handle, and each next
 * step is started from the deregistration callbacks.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.authenticator.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.ClientOperation;
import com.qualevik.fido.client.sdk.authenticator.RegistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.dereg.DeregistrationNotifier;
import com.qualevik.fido.client.sdk.dereg.UafAsmDeregisterActivity;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterAsmResponse;
import com.qualevik.fido.client.sdk.model.RegisterIn;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.qualevik.fido.client.sdk.uaf.asm.SessionStore;
import com.qualevik.fido.client.sdk.uaf.asm.VersionSelector;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the registration flow for UAF external ASMs
 */
public class AsmRegistration extends RegistrationTaskBase<AuthenticatorWrapper> implements IExternalUafRegistrationCallback, IUafDeregistrationCallback {

    /**
     * Ranks attestation types for selectAttestationType, where a higher number wins, so full basic
     * attestation is preferred over surrogate, and surrogate over ECDAA.
     */
    private static final Map<Integer,Integer> attestationPriorities = new HashMap<Integer, Integer>(3);
    static
    {
        attestationPriorities.put(TlvTag.TAG_ATTESTATION_ECDAA.value,1);
        attestationPriorities.put(TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.value,2);
        attestationPriorities.put(TlvTag.TAG_ATTESTATION_BASIC_FULL.value,3);
    }

    /**
     * An AsyncTask for finalising the registration with an external ASM
     */
    protected class FinaliseAsmRegistrationTask extends AsyncTask<Void, Void, Error> {

        /**
         * Raw JSON the ASM returned, parsed only in the background step.
         */
        private String responseJson;

        FinaliseAsmRegistrationTask(String responseJson) {
            this.responseJson = responseJson;
        }

        @Override
        protected Error doInBackground(Void... params) {
            // Runs off the main thread and turns every failure into an Error value instead of
            // throwing it, so onPostExecute always receives a result. Anything other than a
            // UafProcessingException becomes UNEXPECTED_ERROR.
            try {
                finaliseRegistration();
                return Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Finalise registration failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable e) {
                Logger.error("Exception thrown during finalise registration.");
                Logger.error(Logger.stackTraceToString(e));
                return Error.UNEXPECTED_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Error result) {
            onFinalised(result);
        }

        /**
         * Runs on the main thread after the background step. On a zero code it advances
         * registrationIndex and either registers the next AAID or, past the last one, hands all
         * entries to the listener. For example, with three AAIDs, finalising index 2 moves the
         * index to 3 and ends the loop. Any other code stops the chain and reports the error
         * tagged with the current authenticator.
         */
        protected void onFinalised(Error result) {

            finaliseTask = null;

            Logger.debug("Finalise Registration post execute");

            if (result.getCode() == 0) {
                registrationIndex++;
                if (registrationIndex < getAaids().length) {
                    registerCurrent();
                } else {
                    getListener().onAuthenticatorsReady(getSession().currentStep, new AuthenticatorList<RegisteredAuthenticator>(getEntries()));
                }
            } else {
                Logger.error("Finalise registration error. AAID: " + currentAaid() + "Error: [" + result + "]");
                getListener().onError(wrapError(result));
            }
        }

        /**
         * A cancelled AsyncTask never reaches onPostExecute, so the reference is cleared here as
         * well.
         */
        @Override
        protected void onCancelled() {
            finaliseTask = null;
        }

        /**
         * Parses the ASM's register response and lets the binder fill in only the current entry,
         * passed as a one-element list. It reads registrationIndex through currentEntry, and only
         * onFinalised advances that index afterwards.
         */
        protected void finaliseRegistration() throws Exception
        {
            RegisterAsmResponse response = gson.fromJson(responseJson, RegisterAsmResponse.class);
            // process the response message
            RecordProcessor binder = new AsmRegistrationBinder(response);
            List<RegisteredAuthenticator> list = new ArrayList<RegisteredAuthenticator>(1);
            list.add(currentEntry());
            binder.processRecords(list);
        }
    }

    private Gson gson = new Gson();

    /**
     * Receives the abort outcome. It is set by startOperation and used by every deregistration
     * path, including the null error sent when the abort finishes.
     */
    private ClientOperation.ErrorCallback callback;

    /**
     * Position of the entry being undone during an abort; abortNext stops once it passes
     * registrationIndex.
     */
    private int deregistrationIndex = 0; // Used during abort
    /**
     * Index into both getAaids and getEntries of the authenticator currently being registered; it
     * also marks how far an abort must reach.
     */
    private int registrationIndex = 0;
    /**
     * Pending finalise task, or null when none is running.
     */
    private FinaliseAsmRegistrationTask finaliseTask;

    /**
     * Constructor
     */
    public AsmRegistration()
    {

    }

    /**
     * Start the registration process
     *
     * @param authenticators Set of authenticators for registration
     * @param requestHolder  holds UAF request for registration
     * @param callback       callback for registration completion
     */
    @Override
    public void startRegistration(AuthenticatorSet authenticators, RegistrationRequestHolder requestHolder, final RegistrationOperation.RegistrationCallback callback) {

        // The base call comes first, then registration starts with the AAID at registrationIndex
        // 0.
        super.startRegistration(authenticators, requestHolder, callback);

        registerCurrent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startOperation(int operation, String uafMessage, ClientOperation.ErrorCallback callback) {

        // Restarts the undo walk at the first entry. The callback is stored before abortCurrent
        // because every later step, including the final null, reports through it.
        deregistrationIndex = 0;
        this.callback = callback;
        abortCurrent();
    }

    @Override
    public void onUafRegistrationComplete(String responseJson) {
        Logger.debug("UAF registration with external UAF ASM succeeded.");
        // Keeps the raw response in the session store under this ASM's id before finalising, so it
        // is saved even if binding later fails.
        SessionStore.getInstance().put(getManager().getId(), responseJson);

        // Binding runs on an AsyncTask, and the next AAID is only registered from its onFinalised.
        finaliseTask = new FinaliseAsmRegistrationTask(responseJson);
        finaliseTask.execute();
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        Logger.error("ASM registration failed. AAID: " + currentAaid() + ", Error: [" + error + "]");
        // A failed ASM registration ends the whole chain, and the remaining AAIDs are not tried.
        getListener().onError(wrapError(error));
    }

    /**
     * Used internally for aborting an operation.
     */
    @Override
    public void onUafDeregistrationComplete() {
        Logger.debug("ASM Deregistration succeeded.");
        // Each successful deregistration moves the abort on to the next entry.
        abortNext();
    }

    /**
     * Used internally for aborting an operation.
     */
    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
        Logger.error("UAF deregistration on external UAF ASMs failed. Code: " + errorCode + ", Message: " + errorMessage);
        // A failed deregistration stops the abort, so later entries are not visited.
        callback.onError(new Error(errorCode, errorMessage));
    }

    /**
     * Undoes the registration at deregistrationIndex. An entry without a key handle has nothing to
     * undo and is skipped. Otherwise it builds a deregister request for that AAID's authenticator,
     * with the key handle encoded as the UAF key ID and the session user id as the app ID, and
     * picks the version the same way registerCurrent does. The reply arrives later via
     * onUafDeregistrationComplete or onUafDeregistrationFailed.
     */
    protected void abortCurrent()
    {
        try
        {
            RegisteredAuthenticator entry = getEntries().get(deregistrationIndex);

            if (entry.keyHandle == null) {
                // No UAF registration to undo on this ASM, go to the next.
                abortNext();
            } else {
                AsmAuthenticatorInfo authenticatorInfo = ((AsmAuthenticatorManager) getManager()).getAsmAuthenticatorInfo(getAaids()[deregistrationIndex]);

                Version version = UafIntents.isStrictUpvEnabled() ? getSession().getCurrentMessage().header.upv : VersionSelector.pickSupportedVersion(authenticatorInfo);

                DeregisterIn deregisterIn = new DeregisterIn();
                deregisterIn.keyID = UafMessageUtils.uafEncodeKeyId(entry.keyHandle);
                deregisterIn.appID = getSession().userId;

                DeregisterAsmRequest request = (DeregisterAsmRequest) AsmRequestFactory.createDeregisterRequest(authenticatorInfo.authenticatorIndex, version, deregisterIn).build();
                sendDeregistrationRequest(request);
            }
        }
        catch (UafProcessingException processingException) {
            Logger.error("Abort failed. Error: [" + processingException.getError() + "]");
            callback.onError(processingException.getError());
        }
        catch (Throwable e) {
            Logger.error("Exception thrown while aborting registration");
            Logger.error(Logger.stackTraceToString(e));
            callback.onError(Error.UNEXPECTED_ERROR);
        }
    }

    protected void abortNext()
    {
        deregistrationIndex++;
        // Visits every index up to and including registrationIndex, because that entry may already
        // hold a key handle. For example, with registrationIndex 1 and three AAIDs, indexes 0 and
        // 1 are handled, then index 2 fails the test and the abort ends.
        if (deregistrationIndex <= registrationIndex && deregistrationIndex < getAaids().length)
        {
            abortCurrent();
        }
        else
        {
            Logger.debug("ASM Abort Completed.");
            // A null error tells the caller the abort finished without failure.
            callback.onError(null);
        }
    }

    protected void sendDeregistrationRequest(DeregisterAsmRequest request)
    {
        Logger.debug("Send deregistration request message to external UAF ASM: "+getManager().getId());

        String requestStr = gson.toJson(request);

        Logger.debug("Deregistration request message: " + requestStr);

        // Registered with the notifier before the activity starts, so the deregistration result
        // can reach this object's callbacks.
        DeregistrationNotifier.getInstance().setCallback(this);

        // Create intent to start response activity
        Intent intent = new Intent(SdkState.getInstance().getContext(), UafAsmDeregisterActivity.class);

        // Intent extras
        intent.putExtra(UafAsmDeregisterActivity.EXTRA_DEREGISTER_ASM_REQUEST, requestStr);
        // The request JSON and the target ASM id travel to the activity as intent extras.
        intent.putExtra(UafAsmDeregisterActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getId());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SdkState.getInstance().getContext().startActivity(intent);
    }

    /**
     * Builds and sends the register request for the AAID at registrationIndex. In strict mode the
     * version comes from the UAF message header, otherwise from what the authenticator reports. A
     * null version in either case fails with UNSUPPORTED_VERSION. Failures here go straight to the
     * listener, while the outcome of a sent request arrives later through the registration
     * callbacks.
     */
    protected void registerCurrent()
    {
        try {
            AsmAuthenticatorInfo ai = currentAuthenticatorInfo();

            Version version = UafIntents.isStrictUpvEnabled() ? getSession().getCurrentMessage().header.upv : VersionSelector.pickSupportedVersion(ai);

            if (version == null) {
                // There is a mismatch between the version supported by the
                // authenticator and the version supplied in the message
                throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
            }

            RegisterIn registerIn = new RegisterIn();
            registerIn.appID = getSession().userId;
            registerIn.username = getSession().getCurrentMessage().username;
            // The session id is sent to the ASM as the final challenge.
            registerIn.finalChallenge = getSession().sessionId;
            registerIn.attestationType = selectAttestationType(ai);

            RegisterAsmRequest request = (RegisterAsmRequest) AsmRequestFactory.createRegisterRequest(ai.authenticatorIndex, version, registerIn).build();
            sendRegistrationRequest(request);
        }
        catch (UafProcessingException processingException) {
            Logger.error("ASM register failed. Error: [" + processingException.getError() + "]");
            getListener().onError(processingException.getError());
        }
        catch (Throwable e) {
            Logger.error("Exception thrown while performing ASM registration");
            Logger.error(Logger.stackTraceToString(e));
            getListener().onError(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Returns the listed attestation type with the highest priority and keeps the earlier one on a
     * tie. For example, if the authenticator lists surrogate then full basic, priorities 2 and 3
     * make full basic win. The list must hold at least one type, and each listed type must appear
     * in attestationPriorities for the comparison to work.
     */
    private short selectAttestationType(AsmAuthenticatorInfo ai) {
        short attestationTypeSelected = ai.attestationTypes[0];

        for (int i=1; i<ai.attestationTypes.length; i++) {
            if (attestationPriorities.get((int) ai.attestationTypes[i]) > attestationPriorities.get((int) attestationTypeSelected)) {
                attestationTypeSelected = ai.attestationTypes[i];
            }
        }

        return attestationTypeSelected;
    }

    protected void sendRegistrationRequest(RegisterAsmRequest request)
    {
        Logger.debug("Send registration request message to external UAF ASM: "+getManager().getId());

        String requestStr = gson.toJson(request);

        Logger.debug("Registration request message: " + requestStr);

        // The dispatcher is pointed at this object before the activity starts, so the ASM's reply
        // can reach onUafRegistrationComplete or onUafRegistrationFailed.
        RegistrationCallbackDispatcher.getInstance().setCallback(this);

        // Create intent to start response activity
        Intent intent = new Intent(SdkState.getInstance().getContext(), UafAsmRegisterActivity.class);

        // Intent extras
        intent.putExtra(UafAsmRegisterActivity.EXTRA_REGISTER_ASM_REQUEST, requestStr);
        intent.putExtra(UafAsmRegisterActivity.EXTRA_UAF_ASM_IDENTIFIER, getManager().getId());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SdkState.getInstance().getContext().startActivity(intent);
    }

    /**
     * Entry for the AAID being registered; entries and AAIDs are read at the same index throughout
     * this class.
     */
    protected RegisteredAuthenticator<AuthenticatorWrapper> currentEntry()
    {
        return getEntries().get(registrationIndex);
    }

    protected String currentAaid()
    {
        return getAaids()[registrationIndex];
    }

    protected AsmAuthenticatorInfo currentAuthenticatorInfo() {
        return ((AsmAuthenticatorManager)getManager()).getAsmAuthenticatorInfo(currentAaid());
    }

    /**
     * Unwraps the binding to reach the authenticator model that wrapError attaches.
     */
    protected Authenticator currentAuthenticatorModel()
    {
        return currentEntry().binding.getAuthenticator().getAuthenticator();
    }

    /**
     * Attaches the current authenticator's model to the error, so the listener can tell which AAID
     * failed.
     */
    protected Error wrapError(Error error)
    {
        return new Error(error, currentAuthenticatorModel());
    }

}
