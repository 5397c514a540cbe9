/*
 * Asks each resolved external FIDO client in turn for its discovery data, then registers the
 * clients and authenticators it reports. start launches a background task that calls
 * finishDiscovery, which sends a discover intent to the client at index. The answer arrives
 * through onDiscoveryResult, which parses and registers it, advances index and calls
 * finishDiscovery again for the next client. Once index passes the last entry, finished is set,
 * and the next finishDiscovery clears discovering and calls onFailure with a null message, which
 * signals completion. While discovering is true, start only replaces the context and callback.
 */
package com.qualevik.fido.client.sdk.authenticator;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;
import com.qualevik.fido.client.sdk.uaf.intent.DiscoveryTracker;
import com.qualevik.fido.client.sdk.uaf.intent.OperationType;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;

public class ClientDiscovery implements DiscoveryOperation {

    private ResolveInfo[] resolveInfos;
    private BaseUafActivity uafContext;
    private DiscoveryCallback callback;
    /**
     * Position in resolveInfos of the client being queried. It advances once per result, whether
     * or not that result was usable.
     */
    private int index = 0;
    private boolean discovering = false;
    
    /**
     * Set once every client has answered, or when none exists. finishDiscovery then reports
     * completion instead of sending another intent.
     */
    private Boolean finished = false;

    private Gson gson = new Gson();

    /**
     * Maps an AAID to the ID of the client allowed to put that AAID into the AuthenticatorStore;
     * handleDiscoveryData reads it.
     */
    private KeyValueStore store = new MidPreferenceStore();

    public ClientDiscovery(ResolveInfo[] resolveInfos) {
        this.resolveInfos = resolveInfos;
    }

    @Override
    public void start(BaseUafActivity uafContext, DiscoveryCallback callback) {
        this.uafContext = uafContext;
        this.callback = callback;
        if (!discovering) {
            discovering = true;
            new DiscoveryTask().execute();
        }
    }

    @Override
    public void onDiscoveryResult(String discoveryData, Error failure) {
        // The error argument is ignored. Null or unparsable data counts as the client reporting
        // nothing, and discovery still moves on to the next client.
        handleDiscoveryData(discoveryData);
        finishDiscovery();
    }

    private class DiscoveryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and sends the first discover intent; later intents are sent
            // from onDiscoveryResult.
            finishDiscovery();
            return null;
        }

        @Override
        protected void onCancelled() {
            // Resetting discovering lets a later start launch a new task.
            discovering = false;
        }
    }

    private void handleDiscoveryData(String discoveryData) {
        if (!discovering) {
            return;
        }

        DiscoveryData discoveryDataObject = parseDiscoveryData(discoveryData);
        if (discoveryDataObject != null) {
            IntentClient intentClient = new IntentClient(discoveryDataObject,
                    resolveInfos[index]);
            ClientRegistry.getInstance().register(intentClient);

            // Add authenticators to registry
            if (discoveryDataObject.getAvailableAuthenticators() != null) {
                for (Authenticator availableAuthenticator : discoveryDataObject
                        .getAvailableAuthenticators()) {

                    AuthenticatorWrapper authenticator = new AuthenticatorWrapper(availableAuthenticator);
                    
                    ClientAuthenticatorBinding<AuthenticatorWrapper> binding = new ClientAuthenticatorBinding<AuthenticatorWrapper>(intentClient, authenticator);
                    
                    intentClient.addAuthenticator(binding);
                    
                    String clientId = store.getValue(availableAuthenticator.getAaid());
                    // An authenticator enters the global store only if its AAID is not stored yet
                    // and the AAID is unpinned or pinned to this client. When two clients report
                    // the same unpinned AAID, only the first is stored.
                    if (AuthenticatorStore.getInstance().getEntry(availableAuthenticator.getAaid()) == null && (clientId == null || clientId.equals(intentClient.getId()))) {
                        Logger.debug("Add Client Authenticator to registry: "+availableAuthenticator.getAaid());
                        AuthenticatorStore.getInstance().addEntry(binding);
                    }
                }
            }

            DiscoveryTracker.setResult(index,
                    discoveryDataObject.getAvailableAuthenticators());
        } else {
            DiscoveryTracker.setResult(index, null);
        }
        index++;

        // Example with two resolved clients: the first result moves index to 1, and the tracker
        // follows. The second moves it to 2, which equals the length, so discovery is marked
        // finished.
        if (index < resolveInfos.length) {
            DiscoveryTracker.setIndex(index);
        } else {
            // Discovery completed
            DiscoveryTracker.finish();
            finished = true;
        }
    }

    private DiscoveryData parseDiscoveryData(String discoveryData) {
        if (discoveryData != null) {
            try {
                // A Gson parse failure is logged and turned into null rather than propagated.
                return gson.fromJson(discoveryData, DiscoveryData.class);
            } catch (Exception e) {
                Logger.error("Invalid discovery data format returned by the client.");
            }
        }

        return null;
    }

    protected void finishDiscovery() {
        if (!discovering) {
            return;
        }

        try {
            // While not finished, this returns right after sending an intent; completion is
            // reported only by a later call, once finished is true.
            if (!finished) {
                DiscoveryTracker.prepare();
                Intent intent = UafIntents.createDiscoverIntent();
                // With no resolved clients, discovery finishes at once and falls through to report
                // completion.
                if (resolveInfos != null && resolveInfos.length > 0) {
                    DiscoveryTracker.setIntent(intent);
                    DiscoveryTracker.setClient(resolveInfos[index]);
                    uafContext.sendUafClientIntent(OperationType.Discover,
                            intent, resolveInfos[index]);
                    return;
                } else {
                    Logger.debug("No acceptable FIDO Clients found on the device");
                    DiscoveryTracker.finish();
                    finished = true;
                }
            }

            discovering = false;

            // onFailure with a null message and throwable is the normal completion signal
            // described by DiscoveryCallback.
            callback.onFailure(getPriority(), null, null);

        } catch (Throwable t) {
            discovering = false;
            // Any error while building or sending the intent ends discovery and is reported with a
            // message and the throwable.
            callback.onFailure(getPriority(),
                    "Failed to retrieve available authenticators", t);
        }
    }

    @Override
    public int getPriority() {
        return 1;
    }

}
