/*
 * Logs to logcat and, while a session is running, also appends each message to a text file in
 * external storage. A single instance is built eagerly. startSession picks the file and turns file
 * logging on, and disable turns it off. Each level method writes to logcat, then calls
 * appendLogToFile when the session flag is set, and getCurrentSessionLines reads the session file
 * back.
 */
package sydedor.core.common;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SNLogger {
    private static final String SN_LOGGER_TAG = "SNLogger ";
    private static final String TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Built when the class loads; its constructor's message reaches logcat only, as no session has
     * started yet.
     */
    private static final SNLogger instance = new SNLogger();
    private boolean logSessionRunning;
    private File outputFile;
    private FileWriter logFileWriter;

    /**
     * get the singleton instance
     */
    public static SNLogger getInstance() {
        return instance;
    }

    private SNLogger() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        d(SN_LOGGER_TAG, SNUtils.getCurrentMethodName(), ("device model: " + manufacturer + " " + model));
    }

    /**
     * Creates Lantabex_Logs under external storage along with the session file. File logging
     * turns on only if createNewFile does not throw. An existing file with the same name is kept
     * and appended to.
     */
    public void startSession(String fileName) {
        String sessionLogFileName = "Lantabex_logcat_" + fileName + ".txt";
        // If the folder cannot be made, createNewFile throws and file logging stays off.
        File dir = new File(Environment.getExternalStorageDirectory() + "/Lantabex_Logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        outputFile = new File(dir, sessionLogFileName);
        try {
            outputFile.createNewFile();
            logSessionRunning = true;
            i(SN_LOGGER_TAG, SNUtils.getCurrentMethodName(), "Log File Created");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops file writes only; outputFile is kept, so getCurrentSessionLines still reads it.
     */
    public void disable() {
        logSessionRunning = false;
    }

    /**
     * Opens a fresh append-mode writer for each message and closes it in finally, so nothing is
     * held open between calls; being synchronized keeps lines from different threads whole. Each
     * line holds a UTC timestamp, the level, a slash, the method name, a colon and the message,
     * but not the tag. If the writer cannot open, the message is dropped after an error goes to
     * logcat.
     */
    private synchronized void appendLogToFile(String logType, String localFuncName, String msg) {
        try {
            //appending log file
            logFileWriter = new FileWriter(outputFile, true);
        } catch (IOException e) {
            Log.e(SN_LOGGER_TAG, "Error creating file writer ", e);
            logFileWriter = null;
        }
        if (logFileWriter != null) {
            try {
                Date date = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT_PATTERN);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                logFileWriter.append(formatter.format(date)).append(" ")
                        .append(logType).append("/").
                        append(localFuncName).append(":").append(msg).append("\n");
                logFileWriter.flush();
            } catch (IOException e) {
            } finally {
                try {
                    logFileWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void v(String TAG, String localFuncName, String msg) {
        // Unlike the other levels, v sends TAG to logcat without the SNLogger prefix.
        Log.v(TAG, (localFuncName + "/") + msg);
        if (logSessionRunning) {
            appendLogToFile("v", localFuncName, msg);
        }
    }

    public void d(String sn_logger, String localFuncName, String msg) {
        Log.d(SN_LOGGER_TAG + sn_logger, (localFuncName + "/") + msg);
        if (logSessionRunning) {
            appendLogToFile("d", localFuncName, msg);
        }
    }

    public void i(String TAG, String localFuncName, String msg) {
        // The logcat text has a space after the slash here; the file line does not.
        Log.i(SN_LOGGER_TAG + TAG, (localFuncName + "/ ") + msg);

        if (logSessionRunning) {
            appendLogToFile("i", localFuncName, msg);
        }
    }

    public void w(String TAG, String localFuncName, String msg) {
        Log.w(SN_LOGGER_TAG + TAG, (localFuncName + "/") + msg);
        if (logSessionRunning) {
            appendLogToFile("w", localFuncName, msg);
        }
    }

    public void e(String TAG, String localFuncName, Exception e) {
        Log.e(SN_LOGGER_TAG + TAG, localFuncName, e);
        if (logSessionRunning) {
            // The file gets only e.toString(), while logcat also gets the stack trace.
            appendLogToFile("e", localFuncName, e.toString());
        }
    }

    public void e(String TAG, String localFuncName, String msg) {
        Log.e(SN_LOGGER_TAG + TAG, (localFuncName + "/") + msg);
        if (logSessionRunning) {
            appendLogToFile("e", localFuncName, msg);
        }
    }

    public void wtf(String TAG, String localFuncName, String msg) {
        Log.wtf(SN_LOGGER_TAG + TAG, (localFuncName + "/") + msg);
        if (logSessionRunning) {
            appendLogToFile("wtf", localFuncName, msg);
        }
    }

    public String getCurrentSessionLines() throws IOException {
        // Needs outputFile set by startSession; each line read is followed by two newlines, so
        // entries come back separated by blank lines.
        InputStream is = new FileInputStream(outputFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        boolean done = false;
        while (!done) {
            String line = br.readLine();
            done = (line == null);
            if (line != null) {
                sb.append(line);
                sb.append("\n");
                sb.append("\n");
            }
        }
        br.close();
        is.close();

        return sb.toString();
    }

    public boolean isLogSessionRunning() {
        return logSessionRunning;
    }
}
