package com.qualevik.fido.client.sdk.authenticator;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.AuthenticationTask;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;

import java.util.List;

/**
 * This abstract class represents any information needed to control a session between
 * server and authenticator.
 */
public abstract class UafSession<T extends AuthenticatorBinding, U extends UafProtocolMessageBase> {

    public UafSession() {
    }

    /**
     * Copy constructor.  Makes a shallow copy of the message and session fields.
     */
    public UafSession(UafSession<T, U> orig) {

        // Authenticator sets, lists, currentStep and the running and complete flags are not copied
        // and keep their defaults.
        messages = orig.messages;
        messageIndex = orig.messageIndex;

        sessionId = orig.sessionId;
        userId = orig.userId;
        callback = orig.callback;
        extras = orig.extras;
    }

    /**
     * Merges the authenticator sets and lists of another session into this session.
     */
    protected void mergeSession(UafSession<T,U> mergeSession) {
        authenticatorSets.addAll(mergeSession.authenticatorSets);
        // After merging, currentSetIndex equals the number of sets, one past the last. Both lists
        // must already exist in this session.
        currentSetIndex = authenticatorSets.size();
        authenticatorLists.addAll(mergeSession.authenticatorLists);
    }

    /**
     * The set of server messages.
     */
    public U[] messages;

    /**
     * The server message to be processed.
     */
    public int messageIndex;

    /**
     * The user id.
     */
    public String userId;

    /**
     * Extra parameters of the operation.
     */
    public Bundle extras;

    /**
     * Ordered list of sets of processing authenticators.
     */
    public List<AuthenticatorList<T>> authenticatorLists;

    public int currentStep;

    /**
     * For authenticator operations, the current authenticators and their respective managers.
     *
     */
    public List<AuthenticatorSet> authenticatorSets;

    /**
     * Current authenticator set in the list being processed.
     */
    public int currentSetIndex;

    /**
     * The session identifier.
     */
    public String sessionId;

    public AuthenticationTask callback;

    public boolean isRunning;

    public boolean isComplete;

    public U getCurrentMessage() {
        // messageIndex must lie within messages, or this throws.
        return messages[messageIndex];
    }

    public AuthenticatorSet getCurrentAuthenticatorSet() {
        return authenticatorSets.get(currentSetIndex);
    }
}
