package com.qualevik.sdk.authenticator.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the events that EventHandler sends: the event name and its data.
 */
public abstract class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onEventReceived(intent.getStringExtra(EventHandler.EXTRA_EVENT), intent.getBundleExtra(EventHandler.EXTRA_DATA));
    }

    public abstract void onEventReceived(String event, Bundle extras);
}
