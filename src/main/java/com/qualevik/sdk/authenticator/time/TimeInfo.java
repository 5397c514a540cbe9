/*
 * Holds one Date given at construction and returns that same object.
 */
package com.qualevik.sdk.authenticator.time;

import java.util.Date;

/**
 * A trusted point in time.
 */
public class TimeInfo {

    private final Date time;

    public TimeInfo(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }
}
