package com.qualevik.fido.client.sdk.init;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;

/**
 * Hands the initialisation's callback to InitialiseSdkActivity, which completes the
 * initialisation once the FIDO apps on the device are discovered.
 */
public class InitialiseCallbackRegistry {

    private static final InitialiseCallbackRegistry instance = new InitialiseCallbackRegistry();

    private IUafInitialiseCallback callback;

    public static InitialiseCallbackRegistry getInstance() {
        return instance;
    }

    public void register(IUafInitialiseCallback callback) {
        this.callback = callback;
    }

    /**
     * Completes the initialisation once; later calls find no callback.
     */
    void notifyComplete() {
        IUafInitialiseCallback pending = callback;
        callback = null;
        if (pending != null) {
            pending.onUafInitialiseComplete();
        }
    }
}
