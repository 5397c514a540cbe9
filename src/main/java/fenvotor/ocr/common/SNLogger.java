/*
 * Logs to logcat at the usual levels and, once a session has started, also appends each entry to a
 * text file on external storage. A single eager instance holds the file, its writer and the
 * session flag. startSession sets the file and turns file writing on, disable turns it off, and
 * getCurrentSessionLines reads the file back. Each level method writes to logcat first and then
 * calls the synchronized appendLogToFile, which opens, writes and closes the file for each entry.
 */
package fenvotor.ocr.common;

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

public class SNLogger
{

    //=================================VARIABLES================================//

    private static final String SN_LOGGER_TAG = "SNLogger ";
    /**
     * Created at class load, so getInstance never returns null and every caller shares one session
     * state.
     */
    private final static SNLogger instance = new SNLogger();
    private final static String TIME_FORMAT_PATTERN =
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private File outputFile = null;
    private FileWriter logFileWriter = null;
    private boolean logSessionRunning = false;


    //=================================CONSTRUCTOR================================//

    private SNLogger()
    {
    }


    //=================================SESSION================================//

    /**
     * Starts a logging session.
     */
    public void startSession(String logFileName)
    {
        // Example: the name run1 gives Sdk_logcat_run1.txt in the Sdk_Logs folder at the external
        // storage root.
        String outputFileName = "Sdk_logcat_" + logFileName + ".txt";

        File outputFolder = new File(Environment.getExternalStorageDirectory(
        ) + "/Sdk_Logs");
        if (!outputFolder.exists())
        {
            outputFolder.mkdirs();
        }

        outputFile = new File(outputFolder, outputFileName);

        try
        {
            // createNewFile leaves an existing file in place, so reusing a name appends to the
            // earlier log; the session turns on only if this call does not throw.
            outputFile.createNewFile();
            logSessionRunning = true;
            // Logged after the flag is set, so this line also goes into the file.
            i(SN_LOGGER_TAG, SNUtils.getCurrentMethodName(), "Log File Created");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so entries from different threads don't interleave through the shared writer
     * field. Each line reads as a UTC timestamp, a space, then level/method:statement; the tag is
     * not written to the file.
     */
    private synchronized void appendLogToFile(String level, String method,
                                 String logStatement)
    {

        try
        {
            // A fresh writer in append mode per entry keeps nothing open between calls.
            logFileWriter = new FileWriter(outputFile, true);
        }
        catch (IOException e)
        {

            Log.e(SN_LOGGER_TAG, "Error creating file writer ", e);
            logFileWriter = null;
        }

        if (logFileWriter != null)
        {

            try
            {
                Date currentTime = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_PATTERN
                );
                // UTC matches the literal Z at the end of the pattern.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                logFileWriter.append(sdf.format(currentTime)).append(" ");
                logFileWriter.append(level).append("/");
                logFileWriter.append(method).append(":");
                logFileWriter.append(logStatement).append("\n");
                logFileWriter.flush();
                logFileWriter.close();
            }
            catch (IOException e)
            {
                // write failures are logged to logcat and the writer is closed
                Log.e(SN_LOGGER_TAG, "Error writing log file ", e);
                try
                {
                    logFileWriter.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    //=================================PUBLIC METHODS================================//

    public void v(String tag, String method, String logStatement)
    {
        // Unlike the other levels, this one passes the tag to logcat without the SNLogger prefix.
        Log.v(tag, method + "/" + logStatement);
        if (logSessionRunning)
        {
            appendLogToFile("v", method, logStatement);
        }
    }

    public void d(String tag, String method, String logStatement)
    {
        Log.d(SN_LOGGER_TAG + tag, method + "/" + logStatement);
        if (logSessionRunning)
        {
            appendLogToFile("d", method, logStatement);
        }
    }

    public void i(String tag, String method, String logStatement)
    {
        Log.i(SN_LOGGER_TAG + tag, method + "/ " + logStatement);
        if (logSessionRunning)
        {
            appendLogToFile("i", method, logStatement);
        }
    }

    public void w(String tag, String method, String logStatement)
    {
        Log.w(SN_LOGGER_TAG + tag, method + "/" + logStatement);
        if (logSessionRunning)
        {
            appendLogToFile("w", method, logStatement);
        }
    }

    public void e(String tag, String method, Exception exception)
    {
        // Logcat receives the full stack trace; the file receives only exception.toString().
        Log.e(SN_LOGGER_TAG + tag, method, exception);
        if (logSessionRunning)
        {
            appendLogToFile("e", method, exception.toString());
        }
    }

    public void e(String tag, String method, String logStatement)
    {
        Log.e(SN_LOGGER_TAG + tag, method + "/" + logStatement);
        if (logSessionRunning)
        {
            appendLogToFile("e", method, logStatement);
        }
    }

    public void wtf(String tag, String method, String logStatement)
    {
        Log.wtf(SN_LOGGER_TAG + tag, method + "/" + logStatement);
        if (logSessionRunning)
        {
            appendLogToFile("wtf", method, logStatement);
        }
    }

    /**
     * Needs startSession to have set outputFile first; each line of the file is returned followed
     * by a blank line.
     */
    public String getCurrentSessionLines() throws IOException
    {
        InputStream fileInputStream = new FileInputStream(outputFile);
        BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(fileInputStream));

        boolean EndOfFile = false;
        StringBuilder wholeLog = new StringBuilder();

        while (!EndOfFile)
        {
            String line = bufferedReader.readLine();

            if (line == null)
            {
                EndOfFile = true;
            }

            if (line != null)
            {
                wholeLog.append(line).append("\n\n");
            }
        }

        bufferedReader.close();
        fileInputStream.close();

        return wholeLog.toString();
    }

    public static SNLogger getInstance()
    {
        return instance;
    }

    /**
     * Stops file writes only: logcat output continues and outputFile is kept, so
     * getCurrentSessionLines can still read it.
     */
    public void disable()
    {
        logSessionRunning = false;
    }

    public boolean isLogSessionRunning()
    {
        return logSessionRunning;
    }
}
