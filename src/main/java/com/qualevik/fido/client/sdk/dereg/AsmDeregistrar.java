/*
 * Walks a deregistration request across the ASM authenticators of the current client, one entry at
 * a time, sending a matching request to each through UafAsmDeregisterActivity. The walk has two
 * levels: the outer level covers the authenticators returned by getClient() and the inner level
 * covers the request's entries. Each request's result comes back asynchronously through
 * DeregistrationNotifier to onUafDeregistrationComplete or onUafDeregistrationFailed, which
 * continue or end the walk. The client must be set through onResponse before startDeregistration
 * is called. The walk ends with one onDeregistered call on success, or with an onError call at the
 * first failure.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Intent;

import com.qualevik.fido.client.sdk.authenticator.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.authenticator.ClientOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationParams;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.qualevik.fido.client.sdk.uaf.asm.VersionSelector;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;

public class AsmDeregistrar extends DeregisterBase implements IUafDeregistrationCallback {

    private DeregistrationParams request;
    private DeregistrationOperation.DeregistrationCallback callback;

    /**
     * asmIndex indexes getClient().getAuthenticators() and authenticatorIndex indexes
     * request.request.authenticators. Both are changed only by nextAsm and nextAuthenticator.
     */
    private int asmIndex = 0;
    private int authenticatorIndex = 0;
    private Gson gson = new Gson();

    @Override
    public void startOperation(int transactionId, String password, ClientOperation.ErrorCallback callback) {

    }

    @Override
    public void startDeregistration(DeregistrationParams request, DeregistrationOperation.DeregistrationCallback callback) {
        // request and callback are stored before deregisterCurrent because it reads both. On a new
        // instance both indices are 0, so the walk begins with the first entry against the first
        // ASM authenticator.
        this.request = request;
        this.callback = callback;
        deregisterCurrent();
    }

    @Override
    public void cancelAuthenticationUI() {

    }

    @Override
    public void onUafDeregistrationComplete() {
        // Reached through DeregistrationNotifier after sendRequest registered this instance, and
        // moves the walk on to the next entry.
        Logger.debug("ASM Deregistration succeeded. AAID: " + getCurrentAaid());
        nextAuthenticator();
    }

    @Override
    public void onUafDeregistrationFailed(int errorCode, String message) {
        // A failure ends the walk: nothing advances the indices, so any later entries and ASMs are
        // left unprocessed.
        Logger.error("ASM Deregistration failed. AAID: " + getCurrentAuthenticator().getAaid()
                + ", error code: " + errorCode + ", error message: " + message);
        callback.onError(new Error(errorCode, message));
    }

    /**
     * A null request means the current entry does not apply to the current ASM authenticator, so
     * it is skipped without sending anything. Any exception is reported once through
     * callback.onError, which also ends the walk.
     */
    protected void deregisterCurrent() {
        try {
            DeregisterAsmRequest asmRequest = buildRequest();
            if (asmRequest != null) {
                sendRequest(asmRequest);
            } else {
                nextAuthenticator();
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

    /**
     * Chooses the builder by entry shape: an empty AAID targets every authenticator with an empty
     * key ID, an empty key ID targets only a matching AAID, and otherwise a single key is
     * targeted. The version check runs only when a request was built. A mismatch throws
     * PROTOCOL_ERROR, which deregisterCurrent turns into onError.
     */
    protected DeregisterAsmRequest buildRequest() {
        DeregisterAsmRequest asmRequest = null;
        DeregisterAuthenticator dereg = getCurrentDeregisterAuthenticator();
        if (dereg.aaid.equals("")) {
            asmRequest = buildRequestForAnyAaid(dereg);
        } else if (dereg.keyID.equals("")) {
            asmRequest = buildRequestForAaid(dereg);
        } else {
            asmRequest = buildRequestForKey(dereg);
        }
        if (asmRequest != null && !isVersionCompatible()) {
            Logger.error("ASM for AAID " + getCurrentAaid() + " is not compatible with dereg version "
                    + request.request.header.upv);
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        return asmRequest;
    }

    protected DeregisterAsmRequest buildRequestForAnyAaid(DeregisterAuthenticator dereg) {
        return buildRequestWithKey("");
    }

    protected DeregisterAsmRequest buildRequestForAaid(DeregisterAuthenticator dereg) {
        DeregisterAsmRequest result = null;
        if (getCurrentAaid().equals(dereg.aaid)) {
            result = buildRequestWithKey("");
        }
        return result;
    }

    protected DeregisterAsmRequest buildRequestForKey(DeregisterAuthenticator dereg) {
        DeregisterAsmRequest result = null;
        if (getCurrentAaid().equals(dereg.aaid)) {
            result = buildRequestWithKey(dereg.keyID);
        }
        return result;
    }

    /**
     * In strict mode the message's own upv is used; otherwise VersionSelector picks one from the
     * ASM's info. A null version throws UNSUPPORTED_VERSION. The app ID sent to the ASM comes from
     * request.keyId.
     */
    protected DeregisterAsmRequest buildRequestWithKey(String keyId) {
        DeregisterIn in = new DeregisterIn();
        Version upv;
        if (UafIntents.isStrictUpvEnabled()) {
            upv = request.request.header.upv;
        } else {
            upv = VersionSelector.pickSupportedVersion(getAsmInfo());
        }
        if (upv == null) {
            throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
        }
        in.appID = request.keyId;
        in.keyID = keyId;
        return (DeregisterAsmRequest) AsmRequestFactory.createDeregisterRequest(getAsmInfo().authenticatorIndex, upv, in).build();
    }

    /**
     * Succeeds only if the message upv equals one of the ASM's listed versions. An empty
     * asmVersions array gives false.
     */
    protected boolean isVersionCompatible() {
        boolean result = false;
        Version docVersion = request.request.header.upv;
        Version[] asmVersions = getAsmInfo().asmVersions;
        for (Version asmVersion : asmVersions) {
            if (docVersion.equals(asmVersion)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * authenticatorIndex is reset so that each ASM authenticator is checked against every entry.
     * For example, 2 ASMs and 3 entries give 6 build attempts before onDeregistered.
     */
    protected void nextAsm() {
        asmIndex++;
        authenticatorIndex = 0;
        if (asmIndex < getAsmCount()) {
            deregisterCurrent();
        } else {
            Logger.debug("ASM Deregistration Completed.");
            callback.onDeregistered();
        }
    }

    /**
     * With 3 entries, index 2 runs the last entry, and reaching 3 hands over to nextAsm.
     */
    protected void nextAuthenticator() {
        authenticatorIndex++;
        if (authenticatorIndex < request.request.authenticators.length) {
            deregisterCurrent();
        } else {
            nextAsm();
        }
    }

    /**
     * The instance registers itself with the notifier before the activity starts, so the
     * activity's result reaches this walk. FLAG_ACTIVITY_NEW_TASK is required when starting an
     * activity from a context that is not an Activity.
     */
    protected void sendRequest(DeregisterAsmRequest asmRequest) {
        Logger.debug("Send deregistration request message to external UAF ASM: " + getClient().getId());

        String toSend = gson.toJson(asmRequest);

        Logger.debug("Deregistration request message: " + toSend);

        DeregistrationNotifier.getInstance().setCallback(this);

        Intent intent = new Intent(SdkState.getInstance().getContext(), UafAsmDeregisterActivity.class);
        intent.putExtra(UafAsmDeregisterActivity.EXTRA_DEREGISTER_ASM_REQUEST, toSend);
        intent.putExtra(UafAsmDeregisterActivity.EXTRA_UAF_ASM_IDENTIFIER, getClient().getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkState.getInstance().getContext().startActivity(intent);
    }

    protected AsmAuthenticatorInfo getAsmInfo() {
        // The client must be an AsmAuthenticatorManager, or this cast throws, and
        // deregisterCurrent reports UNEXPECTED_ERROR.
        return ((AsmAuthenticatorManager)getClient()).getAsmAuthenticatorInfo(getCurrentAaid());
    }

    protected String getCurrentAaid() {
        return getCurrentAuthenticator().getAaid();
    }

    protected Authenticator getCurrentAuthenticator() {
        return getClient().getAuthenticators()[asmIndex].getAuthenticator().getAuthenticator();
    }

    protected int getAsmCount() {
        return getClient().getAuthenticators().length;
    }

    protected DeregisterAuthenticator getCurrentDeregisterAuthenticator() {
        return request.request.authenticators[authenticatorIndex];
    }

}
