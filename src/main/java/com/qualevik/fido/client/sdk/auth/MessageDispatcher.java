package com.qualevik.fido.client.sdk.auth;

import android.os.Handler;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * Sends responses and errors to a message handler.
 */
public class MessageDispatcher {
    private Handler handler;

    /**
     * An eagerly created single instance.
     */
    private static MessageDispatcher instance = new MessageDispatcher();

    public static MessageDispatcher getInstance() {
        return instance;
    }

    private MessageDispatcher() {
    }

    /**
     * Dispatches a response to the handler, if one is set.
     * @param message is the JSON string to pass to the handler.
     */
    public void postMessage(String message) {
        // Without a handler, the response is dropped silently.
        if (handler != null) {
            // what is 0 for responses and 1 for errors, so the receiving handler can tell them
            // apart.
            handler.obtainMessage(0, message).sendToTarget();
        }
    }

    /**
     * Dispatches an error to the handler, if one is set.
     * @param error is the error to pass to the handler.
     */
    public void postError(Error error) {
        if (handler != null) {
            handler.obtainMessage(1, error).sendToTarget();
        }
    }
}
