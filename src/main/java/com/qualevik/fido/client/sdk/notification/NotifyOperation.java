/*
 * Passes a UAF response message and its protocol status on for result handling, with either of two
 * callback types.
 */
package com.qualevik.fido.client.sdk.notification;

import com.qualevik.fido.client.sdk.core.INotifyResultCallback;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;

public interface NotifyOperation {

    void notify(String uafMessage, short uafProtocolStatus, INotifyResultCallback notifyCallback);

    void notify(String uafMessage, short uafProtocolStatus, INotifyUafResultCallback notifyCallback);

}
