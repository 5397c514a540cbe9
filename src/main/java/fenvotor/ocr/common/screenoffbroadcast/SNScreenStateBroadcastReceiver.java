/*
 * Tracks whether the screen is on from screen-on and screen-off broadcasts, and notifies an
 * optional listener only on screen-off.
 */
package fenvotor.ocr.common.screenoffbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SNScreenStateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts true, so isScreenOn reports on until a screen-off broadcast arrives.
     */
    private boolean isScreenOn = true;

    private SNOnScreenOffListener onScreenOffListener;

    public SNScreenStateBroadcastReceiver() {
        // Default constructor.
    }

    public SNScreenStateBroadcastReceiver(SNOnScreenOffListener onScreenOffListener) {
        this.onScreenOffListener = onScreenOffListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            isScreenOn = false;
            // A receiver built with the no-argument constructor has no listener, so only the flag
            // changes.
            if (onScreenOffListener != null)
                onScreenOffListener.onScreenOff();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            isScreenOn = true;
        }
    }

    public boolean isScreenOn() {
        return isScreenOn;
    }
}
