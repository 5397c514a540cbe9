/*
 * Builds a TimeInfo from the shared NtpTrustedTime clock and its current offset.
 */
package com.qualevik.sdk.authenticator.time;

import java.util.Date;

public class TrustedTimeUtils {

    public static TimeInfo getCurrentTime() {
        return new TimeInfo(new Date(NtpTrustedTime.getInstance().currentTimeMillis()));
    }
}
