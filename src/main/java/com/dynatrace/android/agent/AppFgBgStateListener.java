package com.dynatrace.android.agent;

import com.dynatrace.android.lifecycle.appstate.ApplicationStateListener;

/**
 * An application state listener.
 *
 * <p>Resumes the agent when the application comes to the foreground and pauses it when the application goes to the background.</p>
 */
public class AppFgBgStateListener implements ApplicationStateListener {

    /**
     * This method is invoked when the application transitions to foreground.
     *
     */
    @Override
    public void onForeground() {
        Dynatrace.resume();
    }

    /**
     * This method is invoked when the application transitions to the background.
     *
     */
    @Override
    public void onBackground() {
        Dynatrace.pause();
    }
}
