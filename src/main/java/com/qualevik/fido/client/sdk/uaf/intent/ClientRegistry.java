package com.qualevik.fido.client.sdk.uaf.intent;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The FIDO UAF client apps on the device that the SDK accepts ("com.qualevik.sdk.acceptedClients").
 */
public class ClientRegistry {

    private static List<ResolveInfo> clients = new ArrayList<>();

    public static void register(List<ResolveInfo> acceptedClients) {
        clients = new ArrayList<>(acceptedClients);
    }

    /**
     * Keeps a request intent that names no client among the accepted ones: with one accepted
     * client it goes to that client's app.
     */
    public static void prepareIntent(Intent intent, OperationType operationType) {
        Logger.debug("Prepare UAF client intent for operation: " + operationType);
        if (intent.getComponent() == null && intent.getPackage() == null && clients.size() == 1) {
            intent.setPackage(clients.get(0).activityInfo.packageName);
        }
    }

    /**
     * Logs a client's answer: the operation it answers, its intent type and its error code.
     */
    public static void processResponse(Intent intent, OperationType operationType) {
        Logger.debug("UAF client response for operation: " + operationType + ". Intent type: "
                + intent.getStringExtra("UAFIntentType") + ", error code: " + intent.getShortExtra("errorCode", (short) -1));
    }
}
