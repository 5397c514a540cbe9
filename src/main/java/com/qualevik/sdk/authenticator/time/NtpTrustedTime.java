/*
 * Both getInstance methods share one instance, created on the first call to either. The Context
 * overload reads the server from global settings, while the no-argument one creates it with no
 * server. The first call therefore fixes the server for the process. forceRefresh sends one SNTP
 * request on a new thread; a reply stores the gap between server time and the local clock, and
 * currentTimeMillis adds that gap.
 */
package com.qualevik.sdk.authenticator.time;

import android.content.Context;
import android.net.Network;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Time from the device's NTP server (the platform's "ntp_server" setting), kept as an offset to
 * the system clock. Without a server, or before a refresh has answered, it is the system time.
 */
public class NtpTrustedTime {

    private static NtpTrustedTime instance;

    private final String server;
    /**
     * It is volatile so that readers on other threads see the value written by the refresh thread.
     * It starts at 0, which means plain system time.
     */
    private volatile long offsetMillis;

    private NtpTrustedTime(String server) {
        this.server = server;
    }

    public static synchronized NtpTrustedTime getInstance(Context context, Bundle params) {
        if (instance == null) {
            instance = new NtpTrustedTime(Settings.Global.getString(context.getContentResolver(), "ntp_server"));
        }
        return instance;
    }

    public static synchronized NtpTrustedTime getInstance() {
        if (instance == null) {
            instance = new NtpTrustedTime(null);
        }
        return instance;
    }

    /**
     * Asks the server for the time on a background thread (SNTP, RFC 4330).
     */
    public void forceRefresh(Network network) {
        if (server == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    // receive waits at most 5 seconds, then throws into the catch below.
                    socket.setSoTimeout(5000);
                    byte[] buffer = new byte[48];
                    // 0x1B sets leap indicator 0, version 3 and mode 3 (client) in the SNTP
                    // header. The other 47 bytes stay zero.
                    buffer[0] = 0x1B;
                    long sent = SystemClock.elapsedRealtime();
                    socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(server), 123));
                    socket.receive(new DatagramPacket(buffer, buffer.length));
                    long roundTrip = SystemClock.elapsedRealtime() - sent;
                    long seconds = 0, fraction = 0;
                    // Bytes 40 to 43 hold the seconds of the transmit timestamp and bytes 44 to 47
                    // its fraction, both big-endian and unsigned. The longs keep them positive.
                    for (int i = 40; i < 44; i++) {
                        seconds = (seconds << 8) | (buffer[i] & 0xff);
                        fraction = (fraction << 8) | (buffer[i + 4] & 0xff);
                    }
                    // 2208988800 is the number of seconds from the NTP epoch of 1900 to the Unix
                    // epoch of 1970. The fraction counts units of 2^-32 seconds, so 0x80000000
                    // gives 500 ms.
                    long serverMillis = (seconds - 2208988800L) * 1000 + fraction * 1000 / 0x100000000L;
                    // Half the round trip stands in for the time the reply spent travelling.
                    offsetMillis = serverMillis + roundTrip / 2 - System.currentTimeMillis();
                } catch (Exception e) {
                    // On any failure the old offset stays in place.
                    Log.w("DAON", "NTP refresh failed: " + e.getMessage());
                }
            }
        }).start();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }
}
