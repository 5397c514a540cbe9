/*
 * Moves authentication callback events onto this handler's thread and forwards them to a
 * registered callback, holding them back while the handler is paused. Each interface method packs
 * its arguments into a Message with a code from 0 to 5 and posts it to this handler. Calls that
 * take two arguments wrap them in a small holder object. internalHandleMessage later unpacks the
 * message by the same code and calls the registered callback. A message dispatched while no
 * callback is registered is dropped, so register should run before any event that must not be
 * lost.
 */
package com.qualevik.fido.client.sdk.handler;

import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class PausableUafAuthenticationCallbackHandler extends PausableHandler implements IUafAuthenticationCallback {

    /**
     * Receives the unpacked events. It is null until the first register call, and each later call
     * replaces it.
     */
    private IUafAuthenticationCallback callback;

    public void register(IUafAuthenticationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void internalHandleMessage(Message msg) {
        // With no callback the message is consumed and lost. It is not queued for later.
        if (callback != null) {
            // Codes must match those used by the sender methods below: 0 complete, 1 failed, 2
            // choose authenticator, 3 paged UI, 4 choose account, 5 display transaction. Any other
            // code is ignored.
            switch (msg.what) {
                case 0:
                    callback.onUafAuthenticationComplete((String) msg.obj);
                    break;
                case 1:
                    callback.onUafAuthenticationFailed((Error) msg.obj);
                    break;
                case 2: {
                    ChooseAuthenticatorMessage message = (ChooseAuthenticatorMessage) msg.obj;
                    callback.chooseAuthenticator(message.authenticators, message.callback);
                }
                break;
                case 3:
                    callback.onPagedUIAuthenticatorsReady((PagedUIAuthenticators) msg.obj);
                    break;
                case 4: {
                    ChooseAccountMessage message = (ChooseAccountMessage) msg.obj;
                    callback.chooseAccount(message.accounts, message.callback);
                }
                break;
                case 5: {
                    DisplayTransactionMessage message = (DisplayTransactionMessage) msg.obj;
                    callback.displayTransaction(message.transaction, message.callback);
                }
                break;
            }
        }
    }

    /**
     * The holder classes carry two arguments through the single obj slot of a Message.
     */
    private class ChooseAccountMessage {
        public AccountInfo[] accounts;
        public IChooseAccountCallback callback;

        ChooseAccountMessage(AccountInfo[] accounts, IChooseAccountCallback callback) {
            this.accounts = accounts;
            this.callback = callback;
        }
    }

    private class DisplayTransactionMessage {
        public Transaction transaction;
        public IDisplayTransactionCallback callback;

        DisplayTransactionMessage(Transaction transaction, IDisplayTransactionCallback callback) {
            this.transaction = transaction;
            this.callback = callback;
        }
    }

    private class ChooseAuthenticatorMessage {
        public Authenticator[][] authenticators;
        public IChooseAuthenticatorCallback callback;

        ChooseAuthenticatorMessage(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
            this.authenticators = authenticators;
            this.callback = callback;
        }
    }

    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        // obtainMessage makes this handler the target, so sendToTarget queues the event on this
        // handler's looper instead of calling the callback on the caller's thread.
        Message msg = obtainMessage(4, new ChooseAccountMessage(accounts, callback));
        msg.sendToTarget();
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        Message msg = obtainMessage(5, new DisplayTransactionMessage(transaction, callback));
        msg.sendToTarget();
    }

    @Override
    public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
        Message msg = obtainMessage(2, new ChooseAuthenticatorMessage(authenticators, callback));
        msg.sendToTarget();
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
        Message msg = obtainMessage(3, pagedUIAuthenticators);
        msg.sendToTarget();
    }

    @Override
    public void onUafAuthenticationComplete(String result) {
        // If the handler is paused when the message is dispatched, the base class queues a copy
        // until resume.
        Message msg = obtainMessage(0, result);
        msg.sendToTarget();
    }

    @Override
    public void onUafAuthenticationFailed(Error error) {
        Message msg = obtainMessage(1, error);
        msg.sendToTarget();
    }
}
