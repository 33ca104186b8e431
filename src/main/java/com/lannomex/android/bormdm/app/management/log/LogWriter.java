package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the device-state and event lines of the current user to lcbor, rotated into lcbor.0,
 * lcbor.1 and so on, which LogSendTask (log type 111) zips and queues for upload.
 */
public class LogWriter extends GenericLogWriter {

    private static volatile LogWriter instance;

    /**
     * Set by setLogDir; null means the per-user directory of GenericLogWriter.
     */
    private File logDir;

    public LogWriter(Context context, String username, int rotateSizeKb, int rotateNumber) {
        super(context, rotateSizeKb, rotateNumber, username, "lcbor");
    }

    /**
     * Built on first use for the user name and rotation settings stored at that time.
     */
    public static LogWriter getInstance(Context context) {
        if (instance == null) {
            synchronized (LogWriter.class) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    PrefManager prefs = new PrefManager(appContext);
                    instance = new LogWriter(appContext, prefs.getUserName(), prefs.getLogRotateSize(),
                            prefs.getLogRotateNumber());
                }
            }
        }
        return instance;
    }

    /**
     * Drops the writer, so the next getInstance builds one for the user now stored.
     */
    public static void reset(Context context) {
        synchronized (LogWriter.class) {
            instance = null;
        }
    }

    public File getLogDir() throws IOException {
        return getLogDirectory();
    }

    public void setLogDir(File logDir) {
        this.logDir = logDir;
    }

    @Override
    public File getLogDirectory() throws IOException {
        if (logDir == null) {
            return super.getLogDirectory();
        }
        if (!logDir.exists() && !logDir.mkdirs()) {
            throw new IOException("Cannot create logs directory.");
        }
        return logDir;
    }

    public void setRotateSize(int sizeKb) {
        setMaxFileSizeKb(sizeKb);
    }

    public void setRotateNumber(int number) {
        setMaxFileCount(number);
    }

    public void writeLine(String text) {
        synchronized (LogWriter.class) {
            try {
                converter.appendLine(getCurrentLogFile(), text);
            } catch (IOException e) {
                AppLogger.error("LogWriter", "writeLine: ", e);
            }
        }
    }
}
