package com.qualevik.sdk.authenticator.util;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * Times an operation and writes the elapsed milliseconds into a bundle under its key.
 */
public class StopWatch {

    private final String key;
    private long started;

    public StopWatch(String key) {
        this.key = key;
    }

    public void start() {
        started = SystemClock.elapsedRealtime();
    }

    public void stop(Bundle bundle) {
        bundle.putLong(key, SystemClock.elapsedRealtime() - started);
    }
}
