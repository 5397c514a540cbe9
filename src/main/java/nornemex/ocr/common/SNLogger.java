/*
 * Process-wide logger that writes to Android Log and, while a session is running, to a text file
 * on external storage. startSession must run first: it turns logging on and creates the log folder
 * and a file named with the given date. Until it runs, and after disable, every level method does
 * nothing. Each entry reopens the file in append mode, writes one timestamped line and closes the
 * file again, so nothing stays open between calls.
 */
package nornemex.ocr.common;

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

   private static  final String TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String SN_LOGGER_TAG = "SNLogger ";


    /**
     * Created eagerly as the single instance; the constructor is private.
     */
    private static final SNLogger instance = new SNLogger();

    public static SNLogger getInstance() {
        return instance;
    }

    private File outputFile;
    private FileWriter logFileWriter;
    private boolean logSessionRunning;

    private SNLogger() {
    }


    /**
     * The running flag is set before the file exists so that the "Log File Created" entry passes
     * the check in i; a failure to create the file is only printed.
     */
    public void startSession(String date) {
        logSessionRunning = true;
        String fileName = "Lantabex_logcat_" + date + ".txt";
        File root = new File(Environment.getExternalStorageDirectory() + "/Lantabex_Logs");

        if (!root.exists()) {
            root.mkdirs();
        }
        outputFile = new File(root, fileName);
        try {
            outputFile.createNewFile();
            i(SN_LOGGER_TAG, SNUtils.getCurrentMethodName(), "Log File Created");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void disable(){
        logSessionRunning=false;
    }
    /**
     * synchronized so that writes from several threads do not interleave within a line. Each line
     * reads as the UTC timestamp, a space, level/subModule:message; the file gets subModule as its
     * tag, not mainModule.
     */
    private synchronized void appendLogToFile(String level, String tag, String message) {
        try {
            logFileWriter = new FileWriter(outputFile, true);
        } catch (IOException e) {
            Log.e(SN_LOGGER_TAG, "Error creating file writer ", e);
            logFileWriter = null;
        }
        if (logFileWriter != null) {
            try {
                Date currentDate = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT_PATTERN);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                logFileWriter.append(dateFormat.format(currentDate)).append(" ").append(level).append("/").append(tag).append(":").append(message).append("\n");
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


    /**
     * Unlike the other levels, v does not add the logger prefix to the Android tag.
     */
    public void v(String mainModule, String subModule, String message) {
        if (logSessionRunning) {
            Log.v(mainModule, subModule + "/" + message);
            appendLogToFile("v", subModule, message);
        }
    }

    public void d(String mainModule, String subModule, String message) {
        if (logSessionRunning) {
            mainModule = SN_LOGGER_TAG + mainModule;
            Log.d(mainModule, subModule + "/" + message);
            appendLogToFile("d", subModule, message);
        }
    }

    public void i(String mainModule, String subModule, String message) {
        if (logSessionRunning) {
            mainModule = SN_LOGGER_TAG + mainModule;
            Log.i(mainModule, subModule + "/ " + message);
            appendLogToFile("i", subModule, message);
        }
    }

    public void w(String mainModule, String subModule, String message) {
        if (logSessionRunning) {
            mainModule = SN_LOGGER_TAG + mainModule;
            Log.w(mainModule, subModule + "/" + message);
            appendLogToFile("w", subModule, message);
        }
    }

    /**
     * The Android entry gets the full exception; the file only gets its toString text.
     */
    public void e(String mainModule, String subModule, Exception message) {
        if (logSessionRunning) {
            mainModule = SN_LOGGER_TAG + mainModule;

            Log.e(mainModule, subModule, message);
            appendLogToFile("e", subModule, message.toString());
        }
    }
    public void e(String mainModule, String subModule, String message) {
        if (logSessionRunning) {
            mainModule = SN_LOGGER_TAG + mainModule;

            Log.e(mainModule, subModule + "/" + message);
            appendLogToFile("e", subModule, message);
        }
    }
    public void wtf(String mainModule, String subModule, String message) {
        if (logSessionRunning) {
            mainModule = SN_LOGGER_TAG + mainModule;

            Log.wtf(mainModule, subModule + "/" + message);
            appendLogToFile("wtf", subModule, message);
        }
    }

    /**
     * Reads the whole current log file and puts two newlines after each line, so the entries come
     * out separated by blank lines; it needs startSession to have set the file first.
     */
    public String getCurrentSessionLines() throws IOException {
        InputStream fis = new FileInputStream(outputFile);
        // Construct BufferedReader from InputStreamReader

        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        StringBuilder fullLogs = new StringBuilder();

        String line = null;
        boolean error = false;
        while (!error) {
            line = br.readLine();
            error = line == null;
            if (line != null) {
                fullLogs.append(line);
                fullLogs.append("\n");
                fullLogs.append("\n");
            }
        }

        br.close();
        fis.close();
        return fullLogs.toString();
    }

    public boolean isLogSessionRunning() {

        return logSessionRunning;
    }
}
