/*
 * Deregisters keys named by extension settings whose keys match a deregister pattern. It does this
 * by converting those keys into a deregistration request and running it through
 * UafDeregistrationOperation.deregisterKey. Results go to the ResultCallback: onSuccess(null) when
 * nothing matches or deregistration completes, and onError otherwise. The inProgress flag is
 * shared with the anonymous callback and allows only one deregistration at a time.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.ExtensionRequestHandler;
import com.qualevik.fido.client.sdk.extension.ResultCallback;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;

import java.util.ArrayList;
import java.util.List;

public class ExtensionDeregistrar implements ExtensionRequestHandler {

    private ExtensionRegistry extensionStore;
    /**
     * Set just before deregisterKey is called and cleared in both branches of its callback.
     */
    private boolean inProgress;

    public ExtensionDeregistrar() {
        extensionStore = SettingsHolder.getSettings();
        inProgress = false;
    }

    @Override
    public void handle(final UafSession session, final ResultCallback callback) {
        try {
            // Matches keys starting "com.qualevik." with at least two more parts before ".deregister".
            // With no end anchor, anything may follow; buildRequest rejects keys with a different
            // part count.
            String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\..*\\..*\\.deregister";
            Bundle bundle = extensionStore.getMatchingBundle(regex);
            // No matching entries means there is nothing to deregister, so success is reported
            // without starting an operation.
            if (bundle.size() == 0) {
                callback.onSuccess(null);
            } else {
                // While a deregistration is running, this call returns without invoking any
                // callback method.
                if (!inProgress) {
                    Logger.debug("Process deregistration extensions");

                    String request = buildRequest(session, bundle);
                    // The flag is set only after buildRequest succeeds, so a PROTOCOL_ERROR from
                    // buildRequest leaves it false.
                    inProgress = true;
                    (new UafDeregistrationOperation()).deregisterKey(request,
                            new IUafDeregistrationCallback() {
                                @Override
                                public void onUafDeregistrationComplete() {
                                    Logger.debug("External client deregistration completed successfully");

                                    inProgress = false;
                                    callback.onSuccess(null);
                                }

                                @Override
                                public void onUafDeregistrationFailed(int errorCode, String message) {
                                    Logger.debug("External client deregistration failed");

                                    inProgress = false;
                                    // The external error code and message are wrapped in a
                                    // UafProcessingException for the ResultCallback.
                                    callback.onError(new UafProcessingException(new Error(errorCode, message)));
                                }
                            }
                    );
                }
            }
        } catch (UafProcessingException e) {
            Logger.error("Deregistration failed. Error: [" + e.getError() + "]");
            callback.onError(e);
        } catch (Exception e) {
            Logger.error("Exception thrown during deregistration");
            Logger.error(Logger.stackTraceToString(e));
            callback.onError(e);
        }
    }

    protected String buildRequest(UafSession session, Bundle bundle) {
        List<DeregisterAuthenticator> list = new ArrayList<>();
        for (String key : bundle.keySet()) {
            // A key must split into exactly five parts, for example "com.qualevik.A.K.deregister",
            // which gives AAID "A" and key ID "K". Any other count fails the whole request with
            // PROTOCOL_ERROR.
            String[] parts = key.split("\\.");
            if (parts.length == 5) {
                DeregistrationRequests.addAuthenticator(list, parts[2], parts[3]);
            } else {
                Logger.error("Invalid deregister extension ID: " + key);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }
        // The session's current message supplies the appID, serverData and upv for the request
        // header.
        return DeregistrationRequests.toRequestJson(list, session.getCurrentMessage());
    }
}
