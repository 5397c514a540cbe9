/*
 * Base for SDK screens that close themselves when a CancelSdkUi event arrives through
 * EventHandler; the receiver is registered from onCreate until onDestroy.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualevik.sdk.authenticator.util.EventHandler;
import com.qualevik.sdk.authenticator.util.EventReceiver;

public abstract class BaseUIActivity extends AppCompatActivity {
    public static final String EVENT_CANCEL_SDK_UI = "CancelSdkUi";

    private final EventReceiver eventReceiver = new EventReceiver() {
        @Override
        public void onEventReceived(String eventName, Bundle extras) {
            // Other event names are ignored.
            if (eventName.equals(EVENT_CANCEL_SDK_UI)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventHandler.getInstance(this).register(eventReceiver);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate so the receiver is not left registered for a
        // destroyed activity.
        EventHandler.getInstance(this).unregister(eventReceiver);
        super.onDestroy();
    }
}
