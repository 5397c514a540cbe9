/*
 * Relays registration callback events through a pausable handler. Each callback method posts a
 * Message with a code from 0 to 3 to this handler. internalHandleMessage later unpacks the message
 * on the handler's thread and invokes the registered callback. Messages that arrive while the
 * handler is paused are queued by the base class. Messages dispatched with no callback registered
 * are discarded.
 */
package com.qualevik.fido.client.sdk.handler;

import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class PausableUafRegistrationCallbackHandler extends PausableHandler implements IUafRegistrationCallback {

    /**
     * This field is null until register is called, and each call replaces it.
     */
    private IUafRegistrationCallback callback;

    public void register(IUafRegistrationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void internalHandleMessage(Message msg) {
        if (callback != null) {
            // Codes are 0 complete, 1 failed, 2 choose authenticator using the holder object, and
            // 3 paged UI. Any other code is ignored.
            switch (msg.what) {
                case 0:
                    callback.onUafRegistrationComplete((String) msg.obj);
                    break;
                case 1:
                    callback.onUafRegistrationFailed((Error) msg.obj);
                    break;
                case 2: {
                    ChooseAuthenticatorMessage message = (ChooseAuthenticatorMessage) msg.obj;
                    callback.chooseAuthenticator(message.authenticators, message.callback);
                }
                break;
                case 3:
                    callback.onPagedUIAuthenticatorsReady((PagedUIAuthenticators) msg.obj);
                    break;
            }
        }
    }

    /**
     * Bundles both chooseAuthenticator arguments into the Message's single obj field.
     */
    private class ChooseAuthenticatorMessage {
        public Authenticator[][] authenticators;
        public IChooseAuthenticatorCallback callback;

        ChooseAuthenticatorMessage(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
            this.authenticators = authenticators;
            this.callback = callback;
        }
    }

    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
        // The event is posted instead of called directly, so the registered callback runs on this
        // handler's looper thread.
        Message msg = obtainMessage(2, new ChooseAuthenticatorMessage(authenticators, callback));
        msg.sendToTarget();
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
        Message msg = obtainMessage(3, pagedUIAuthenticators);
        msg.sendToTarget();
    }

    @Override
    public void onUafRegistrationComplete(String result) {
        Message msg = obtainMessage(0, result);
        msg.sendToTarget();
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        Message msg = obtainMessage(1, error);
        msg.sendToTarget();
    }
}
