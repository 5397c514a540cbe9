package com.qualevik.fido.client.sdk.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class to log SDK events. The default logging implementation is {@link android.util.Log}.
 * Logging is disabled by default. Call {@link Logger#setEnabled(boolean)} with {@code true}
 * to enable logging.
 * <p/>
 * If the string to be logged is longer than {@link Logger#maxChunkLength} characters, it is
 * logged in one or more chunks.
 * <p/>
 * The tag used for the logging messages is defined by {@link Logger#TAG}.
 */
public class Logger {

    /**
     * The TAG used for logging messages.
     */
    public static String TAG = "DaonFidoSdk";

    /**
     * While false, every log method returns without calling android.util.Log. Message strings
     * built by callers are still built.
     */
    private static boolean enabled = false;
    /**
     * This is the upper limit, in characters, for one Log call. Longer messages are split up in
     * writeChunked.
     */
    private static int maxChunkLength = 4000;

    private static VerboseWriter verboseWriter = new VerboseWriter();
    private static DebugWriter debugWriter = new DebugWriter();
    private static ErrorWriter errorWriter = new ErrorWriter();
    private static WarnWriter warnWriter = new WarnWriter();

    /**
     * Set whether logging is enabled or not.
     *
     * @param value {@code true} to enable logging, {@code false} otherwise.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Log a verbose message using TAG
     *
     * @param msg Message to be logged.
     * @see Log#v(String tag, String msg)
     * @see Logger#TAG
     */
    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    /**
     * Log a debug message using TAG
     *
     * @param msg Message to be logged.
     * @see Log#d(String tag, String msg)
     * @see Logger#TAG
     */
    public static void debug(String msg) {
        debug(TAG, msg);
    }

    /**
     * Log an error message using TAG
     *
     * @param msg Message to be logged.
     * @see Log#e(String, String)
     * @see Logger#TAG
     */
    public static void error(String msg) {
        error(TAG, msg);
    }

    /**
     * Log a warning message using TAG.
     *
     * @param msg Message to be logged.
     * @see Log#w(String tag, String msg)
     * @see Logger#TAG
     */
    public static void warn(String msg){
        warn(TAG, msg);
    }

    /**
     * Log a verbose message using a given log TAG.
     *
     * @param tag TAG to use in the log.
     * @param msg Message to be logged.
     * @see Log#v(String tag, String msg)
     */
    public static void verbose(String tag, String msg) {
        writeChunked(tag, msg, verboseWriter);
    }

    /**
     * Log a debug message using a given log TAG.
     *
     * @param tag TAG to use in the log.
     * @param msg Message to be logged.
     * @see Log#d(String tag, String msg)
     */
    public static void debug(String tag, String msg) {
        writeChunked(tag, msg, debugWriter);
    }

    /**
     * Log an error message using a given log TAG.
     *
     * @param tag TAG to use in the log.
     * @param msg Message to be logged.
     * @see Log#e(String, String)
     */
    public static void error(String tag, String msg) {
        writeChunked(tag, msg, errorWriter);
    }

    /**
     * Log a warning message using a given log TAG.
     *
     * @param tag TAG to use in the log.
     * @param msg Message to be logged.
     * @see Log#w(String, String)
     */
    public static void warn(String tag, String msg) {
        writeChunked(tag, msg, warnWriter);
    }

    /**
     * Writes msg in order as consecutive pieces of at most maxChunkLength characters, all with the
     * same tag. A null msg writes nothing. An empty msg is written once as is.
     */
    private static void writeChunked(String tag, String msg, LogWriter logger) {
        if (!enabled) {
            return;
        }

        if (msg != null) {
            int length = msg.length();
            if (length <= maxChunkLength) {
                logger.write(tag, msg);
            } else {
                // offset is the start of the current chunk. substringLength is its exclusive end
                // index, not its length.
                int offset = 0;
                int substringLength = maxChunkLength;
                boolean done = false;

                // For example, with maxChunkLength 4000 and 9000 characters this writes [0,4000),
                // then [4000,8000), then the end is clamped to write [8000,9000) and the loop
                // stops.
                do {
                    String substring = msg.substring(offset, substringLength);
                    logger.write(tag, substring);
                    // The loop stops only after the chunk that reaches the end of msg has been
                    // written.
                    if (substringLength == length) {
                        done = true;
                    } else {
                        offset += maxChunkLength;
                        substringLength += maxChunkLength;
                        // Clamp the end so the last, shorter chunk does not run past msg.length().
                        if (substringLength > length) {
                            substringLength = length;
                        }
                    }
                } while (!done);
            }

        }
    }

    /**
     * Keeps writeChunked independent of the log level. write returns whatever the matching
     * android.util.Log call returns.
     */
    private interface LogWriter {
        int write(String tag, String msg);
    }

    private static class VerboseWriter implements LogWriter {

        @Override
        public int write(String tag, String msg) {
            return Log.v(tag, msg);
        }
    }

    private static class DebugWriter implements LogWriter {

        @Override
        public int write(String tag, String msg) {
            return Log.d(tag, msg);
        }
    }

    private static class ErrorWriter implements LogWriter {

        @Override
        public int write(String tag, String msg) {
            return Log.e(tag, msg);
        }
    }

    private static class WarnWriter implements LogWriter {

        @Override
        public int write(String tag, String msg) {
            return Log.w(tag, msg);
        }
    }


    /**
     * Method to convert a Throwable's stack trace to a String.
     *
     * @param throwable Contains the stack trace.
     * @return The Throwable's stack trace as a String.
     */
    public static String stackTraceToString(Throwable throwable) {
        // A null throwable throws NullPointerException. The result holds the full printed trace,
        // including any causes.
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors, true));
        return errors.getBuffer().toString();
    }
}
