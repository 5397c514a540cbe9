/*
 * Forwards a deregistration request to one external UAF client through
 * UafClientDeregisterActivity. Before sending, it first narrows the request's entries to those the
 * client knows. startDeregistration either sends the request or reports success straight away when
 * nothing applies. The external result returns through DeregistrationNotifier to the two callback
 * methods, which pass it on to the stored callback. The client must be supplied through onResponse
 * before startDeregistration.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Intent;

import com.qualevik.fido.client.sdk.authenticator.ClientOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationParams;
import com.qualevik.fido.client.sdk.authenticator.IntentClient;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ClientDeregistrar extends DeregisterBase implements IUafDeregistrationCallback {

    private DeregistrationOperation.DeregistrationCallback callback;

    @Override
    public void startOperation(int transactionId, String password, ClientOperation.ErrorCallback errorCallback) {

    }

    @Override
    public void startDeregistration(DeregistrationParams params, DeregistrationOperation.DeregistrationCallback callback) {
        // The callback is stored before anything else, because the asynchronous result methods
        // rely on it after sendRequest returns.
        this.callback = callback;
        try {
            if (filterAuthenticators(params)) {
                sendRequest(params);
            } else {
                // No entry applies to this client, so success is reported without contacting it.
                callback.onDeregistered();
            }
        } catch (UafProcessingException e) {
            Logger.error("Deregistration failed. Error: [" + e.getError() + "]");
            callback.onError(e.getError());
        } catch (Throwable t) {
            Logger.error("Exception thrown while performing deregistration");
            Logger.error(Logger.stackTraceToString(t));
            callback.onError(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    public void cancelAuthenticationUI() {

    }

    /**
     * Called when deregistration on the external UAF client succeeds.
     */
    @Override
    public void onUafDeregistrationComplete() {
        Logger.debug("UAF deregistration on external UAF client succeeded.");
        callback.onDeregistered();
    }

    /**
     * Called when deregistration on the external UAF client fails.
     *
     * @param errorCode The error code.
     * @param message The error message.
     */
    @Override
    public void onUafDeregistrationFailed(int errorCode, String message) {
        Logger.error("UAF deregistration on external UAF client failed. Code: " + errorCode +
                ", Message: " + message);
        callback.onError(new Error(errorCode, message));
    }

    protected void sendRequest(DeregistrationParams params) {
        Logger.debug("Send deregistration request message to external UAF client with ID: " + getClient().getId());

        // The request is rebuilt from params.request and its upv is replaced by a version chosen
        // from the client's discovery data. A null version throws UNSUPPORTED_VERSION, which
        // startDeregistration reports through onError. The JSON is wrapped in brackets to form a
        // one-element array.
        DeregistrationRequest request = new DeregistrationRequest(params.request);
        request.header.upv = UafIntents.selectUafVersion(((IntentClient) getClient()).getDiscoveryData());
        if (request.header.upv == null) {
            throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
        }
        String json = "["+(new Gson()).toJson(request)+"]";

        Logger.debug("Deregistration request message: " + json);

        //Register for deregistration completion
        DeregistrationNotifier.getInstance().setCallback(this);

        Intent intent = new Intent(SdkState.getInstance().getContext(), UafClientDeregisterActivity.class);
        intent.putExtra(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST, json);
        // A one-element array, because the activity takes a list of client IDs and works through
        // them in turn.
        String[] clientIdentifers = { getClient().getId() };
        intent.putExtra(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS, clientIdentifers);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkState.getInstance().getContext().startActivity(intent);
    }

    /**
     * Returns true and leaves the request unchanged as soon as any entry has an empty AAID.
     * Otherwise it keeps only the entries whose AAID the client knows, replacing
     * params.request.authenticators in place. For example, entries [A, B] with only B known become
     * [B] and return true. Entries [A, ""] return true unchanged. Entries where no AAID is known
     * return false.
     */
    protected boolean filterAuthenticators(DeregistrationParams params) {
        boolean result = false;
        List<DeregisterAuthenticator> authenticators = new ArrayList<>();
        for (DeregisterAuthenticator dereg : params.request.authenticators) {
            if (dereg.aaid.equals("")) {
                result = true;
                break;
            }
            if (getClient().getAuthenticator(dereg.aaid) != null) {
                authenticators.add(dereg);
            }
        }
        if (!result) {
            if (authenticators.size() == 0) {
                result = false;
            } else {
                params.request.authenticators = authenticators
                        .toArray(new DeregisterAuthenticator[authenticators.size()]);
                result = true;
            }
        }

        return result;
    }
}
