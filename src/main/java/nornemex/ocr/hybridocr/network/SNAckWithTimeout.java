/*
 * Wraps a socket.io Ack so that the client callback runs at most once: when the server
 * acknowledges, or when a timer fires after the timeout. Each constructor builds the wrapper and
 * starts the timer at once. The wrapper cancels the timer, and a flag guarded by the instance lock
 * lets only the first call through to the client Ack. On timeout the wrapper is called with the
 * single argument "No Ack".
 */
package nornemex.ocr.hybridocr.network;

import androidx.annotation.NonNull;

import io.socket.client.Ack;

import java.util.Timer;
import java.util.TimerTask;

import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNUtils;

public class SNAckWithTimeout {
    private static final int DEFAULT_ACK_TIMEOUT_DURATION = 10000;

    private static final String TAG = SNAckWithTimeout.class.getName();

    private long timeOut;

    private Ack ack;
    private Timer timer;
    private boolean called = false;

    public SNAckWithTimeout(long timeOut, @NonNull Ack clientAck) {
        // Timer.schedule rejects a negative delay, so a zero or negative timeout is raised to 1
        // ms.
        if (timeOut <= 0) {
            timeOut = 1;
        }
        this.timeOut = timeOut;
        initAck(clientAck);
        startTimer();
    }

    public SNAckWithTimeout(@NonNull Ack clientAck) {
        // Default of 10000 ms, that is 10 seconds.
        this.timeOut = DEFAULT_ACK_TIMEOUT_DURATION;
        initAck(clientAck);
        startTimer();
    }

    private void initAck(final Ack clientAck) {
        this.ack = new Ack() {
            @Override
            public void call(Object... args) {
                cancelTimer();
                boolean first = false;
                synchronized (SNAckWithTimeout.this) {
                    if (clientAck != null
                            && !called) {
                        called = true;
                        first = true;
                    }
                }
                if (first) {
                    clientAck.call(args);
                }
            }
        };
    }

    public void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeoutCallback("No Ack");
            }
        }, timeOut);
    }

    /**
     * Does nothing until a timer exists. Otherwise it cancels the old timer and schedules a fresh
     * one for the full timeout.
     */
    public void resetTimer() {
        if (timer != null) {
            timer.cancel();
            startTimer();
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    void timeoutCallback(Object... args) {
        // This read is not locked, but the wrapper checks the flag again under the lock, so the
        // client Ack is still called only once.
        if (called) {
            return;
        }
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Ack timeout reached");
        cancelTimer();
        this.ack.call(args);
    }

    public Ack getAck() {
        return this.ack;
    }
}
