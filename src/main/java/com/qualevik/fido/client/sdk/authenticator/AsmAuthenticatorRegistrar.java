package com.qualevik.fido.client.sdk.authenticator;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.GetInfoAsmResponse;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmLogger;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * This class provides the behaviour necessary to make an asynchronous call to each of
 * the FIDO providers and cache the authenticator information available.  The priority defines
 * which ASMs are registered first.  Those with a lower priority are silently ignored if the
 * AAID has already been seen by another ASM.  An AAID matcher allows AAIDs on a whitelist
 * to only accept from certain ASMs.
 */
public class AsmAuthenticatorRegistrar implements DiscoveryOperation {

    private BaseUafActivity uafAsmIntentSender;
    private DiscoveryCallback callback;

    private int currentAsmIndex = 0;
    private boolean isStarted = false;
    private Boolean isFinished = false;

    private KeyValueStore aaidMatcher = new MidPreferenceStore();
    Gson gson = new Gson();

    // ASMs ordered by priority.
    private ResolveInfo[] resolveInfos;

    public AsmAuthenticatorRegistrar(ResolveInfo[] resolveInfos) {
        this.resolveInfos = resolveInfos;
    }

    /**
     * A second start replaces the activity and callback but does not restart discovery.
     */
    @Override
    public void start(BaseUafActivity activity, DiscoveryCallback callback) {

        this.uafAsmIntentSender = activity;
        this.callback = callback;

        if (!isStarted) {
            // The task sends the first request off the main thread. Each later request is sent
            // from onDiscoveryResult.
            isStarted = true;
            new AsmInfoTask().execute();
        }
    }

    @Override
    public void onDiscoveryResult(String response, com.qualevik.fido.client.sdk.core.Error sdkError) {
        // The response must be processed first, since that advances the index and may set
        // isFinished, which decides whether another request goes out. Each response is taken to
        // belong to the ASM at currentAsmIndex, so replies must arrive in request order.
        processAsmResponse(response);
        sendNextAsmRequest();
    }

    /**
     * Each ASM can only register the AAID if the whitelist allows it to.
     */
    protected void processAsmResponse(String response) {

        // After discovery ends or is cancelled, late responses are ignored.
        if (isStarted) {

            AsmAuthenticatorInfo[] authenticatorInfos;

            GetInfoAsmResponse infoResponse = null;
            try {
                infoResponse = gson.fromJson(response, GetInfoAsmResponse.class);
            }
            catch (JsonParseException e) {
                Logger.debug("Unreadable getInfo response from ASM");
            }

            // Capture new ASMs and their details
            if(infoResponse != null && infoResponse.responseData != null && infoResponse.responseData.Authenticators != null) {
                authenticatorInfos = infoResponse.responseData.Authenticators;

                // Each ASM that answers gets its own manager. Every AAID it reports is bound to
                // that manager, even when the store keeps another ASM's entry for that AAID.
                AsmAuthenticatorManager asmClient = new AsmAuthenticatorManager(authenticatorInfos, resolveInfos[currentAsmIndex]);
                ClientRegistry.getInstance().register(asmClient);

                for (AsmAuthenticatorInfo authenticatorInfo: authenticatorInfos) {

                    AuthenticatorWrapper wrapper = new AuthenticatorWrapper(new Authenticator(authenticatorInfo));
                    ClientAuthenticatorBinding authenticatorBinding = new ClientAuthenticatorBinding(asmClient, wrapper);

                    asmClient.addAuthenticator(authenticatorBinding);

                    String whitelistedAsmPrefix = aaidMatcher.getValue(authenticatorInfo.aaid);

                    // The first ASM in priority order to report an AAID owns it. A whitelisted
                    // AAID is accepted only from an ASM whose ID starts with the stored prefix.
                    if (AuthenticatorStore.getInstance().getEntry(authenticatorInfo.aaid) == null &&
                            (whitelistedAsmPrefix == null || asmClient.getId().startsWith(whitelistedAsmPrefix))) {
                        Logger.debug("Add ASM Authenticator to registry: " + authenticatorInfo.aaid);
                        // On a new AAID so cache the authenticator information
                        AuthenticatorStore.getInstance().addEntry(authenticatorBinding);
                    }
                }

                AsmLogger.logAaidUpdate(currentAsmIndex, authenticatorInfos);
            }
            else {
                // An ASM that gives no usable response registers no manager but still advances the index.
                authenticatorInfos = null;
                AsmLogger.logAaidUpdate(currentAsmIndex, authenticatorInfos);
            }

            currentAsmIndex++;

            if (currentAsmIndex < resolveInfos.length) {
                // Continue with the next ASM to be called
                AsmLogger.logAaidContinue(currentAsmIndex);
            }
            else {
                AsmLogger.logAaidEnd();
                isFinished = true;
            }
        }
    }

    /**
     * Send a getInfo request to the next UAF enabled ASM on the device.
     */
    protected void sendNextAsmRequest() {

        if (isStarted) {

            try {

                if (!isFinished) {

                    AsmLogger.logAaidStart();

                    Intent getInfoIntent = AsmRequestFactory.createGetInfoRequest(new Version(1, 0)).buildIntent();

                    // With no ASMs at all, discovery ends at once.
                    if (resolveInfos != null && resolveInfos.length > 0) {
                        AsmLogger.logOperationRequest(getInfoIntent, AsmRequest.Type.GetInfo);
                        AsmLogger.logActivity(resolveInfos[currentAsmIndex]);
                        uafAsmIntentSender.sendUafAsmIntent(AsmRequest.Type.GetInfo, getInfoIntent, resolveInfos[currentAsmIndex]);
                        return;
                    }
                    else {
                        Logger.debug("No acceptable FIDO ASMs found on the device");
                        AsmLogger.logAaidEnd();
                        isFinished = true;
                    }
                }

                // Finished
                isStarted = false;
                // Completion is reported through onFailure with no message and no cause. isStarted
                // is cleared first, so any further results are dropped.
                callback.onFailure(getPriority(), null, null);

            }
            catch (Throwable t) {
                // Any error while sending ends discovery and is reported with its cause.
                isStarted = false;
                callback.onFailure(getPriority(), "Failed to retrieve available authenticators", t);
            }
        }
    }

    @Override
    public int getPriority() {
        return 2;
    }

    /**
     * An asynchronous task that requests information from the supported FIDO providers
     */
    private class AsmInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            sendNextAsmRequest();

            return null;
        }

        @Override
        protected void onCancelled() {
            // Clearing isStarted turns later responses and send attempts into no-ops.
            isStarted = false;
        }
    }
}
