/*
 * Holds static state for one discovery pass, shared by all callers. prepare clears the intent and
 * client, and the setters record the current ones. setResult logs each client's outcome, and
 * finish logs the client count and resets all three fields.
 */
package com.qualevik.fido.client.sdk.uaf.intent;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Follows the discovery of the FIDO UAF clients, one client at a time, and logs what each offers.
 */
public class DiscoveryTracker {

    private static Intent intent;
    private static ResolveInfo client;
    /**
     * prepare does not reset this field; only finish sets it back to 0.
     */
    private static int index;

    public static void prepare() {
        intent = null;
        client = null;
    }

    public static void setIntent(Intent discoverIntent) {
        intent = discoverIntent;
    }

    public static void setClient(ResolveInfo discoveredClient) {
        client = discoveredClient;
    }

    public static void setIndex(int clientIndex) {
        index = clientIndex;
    }

    public static void setResult(int clientIndex, Authenticator[] authenticators) {
        // The package name is added only when a client has been set. A null authenticators array
        // is logged as "no data".
        Logger.debug("Discovery of client " + clientIndex
                + (client != null ? " (" + client.activityInfo.packageName + ")" : "") + ": "
                + (authenticators == null ? "no data" : authenticators.length + " authenticator(s)"));
    }

    public static void finish() {
        // Logs index + 1 as the count, so index must hold the last client's zero-based position:
        // index 2 logs 3 clients.
        Logger.debug("Discovery of UAF clients finished after " + (index + 1) + " client(s).");
        intent = null;
        client = null;
        index = 0;
    }
}
