package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.auth.AuthAccountManager;
import com.qualevik.fido.client.sdk.auth.KeySelector;
import com.qualevik.fido.client.sdk.auth.SignedAssertionHolder;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parameters for an authentication request
 *
 */
public class AuthenticationRequestParams extends UafSession<SignedAssertionHolder, AuthenticationRequest> {

    /**
     * The allowed key IDs.
     */
    public List<String> allowedIds = new ArrayList<>();

    /**
     * The denied key IDs.
     */
    public List<String> deniedIds = new ArrayList<>();

    /**
     * The client associated with this request
     */
    public AuthenticationCallbackDelegate client;
    
    /**
     * The request identifier.
     */
    public String requestId;

    /**
     * A counter, set to zero on reset.
     */
    public int counter;

    /**
     * The key selector.
     */
    public KeySelector authManager;

    /**
     * The AAID of the key the last authenticator signed with.
     */
    public String selectedAaid;

    /**
     * Whether the final challenge (sessionId) is the one an external client returned.
     */
    public boolean fcParamsSet;

    /**
     * Creates an AuthenticationRequestParams.
     */
    public AuthenticationRequestParams() {
    }

    /**
     * Creates an AuthenticationRequestParams.
     *
     * @param arp
     *            The AuthenticationRequestParams.
     */
    public AuthenticationRequestParams(AuthenticationRequestParams arp) {
        // The copy shares the client reference but gets its own ID lists, so later changes to one
        // list do not reach the other. requestId, counter and authManager are not copied and stay
        // null, 0 and null.
        super(arp);
        this.client = arp.client;
        this.allowedIds.addAll(arp.allowedIds);
        this.deniedIds.addAll(arp.deniedIds);
    }

    /**
     * Merges session information from another AuthenticationRequestParams
     * and appends its allowed and denied keys.
     *
     * @param other
     *            The other AuthenticationRequestParams.
     */
    public void mergeFrom(AuthenticationRequestParams other) {
        // IDs are appended without removing duplicates, so an ID present in both objects appears
        // twice afterwards.
        super.mergeSession(other);
        this.allowedIds.addAll(other.allowedIds);
        this.deniedIds.addAll(other.deniedIds);
    }

    /**
     * Resets the UAF session. This method initialises the session,
     * that is the instance variables are cleared.
     */
    public void reset() {
        // New lists replace the old ones, so lists a caller took earlier keep their contents.
        // authManager becomes a new AuthAccountManager rather than null, and client is left
        // unchanged.
        this.allowedIds = new ArrayList<>();
        this.deniedIds = new ArrayList<>();
        this.requestId = null;
        this.counter = 0;
        this.authManager = new AuthAccountManager();
        this.isRunning = false;
        this.authenticatorSets = null;
        this.currentSetIndex = 0;
        this.authenticatorLists = null;
        this.callback = null;
    }
}
