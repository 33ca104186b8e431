/*
 * Keeps a single shared writer for debug lines in the debugLogs directory under the app's files
 * dir, rotating at 200 KB across numbered files through GenericLogWriter. It can also dump the
 * app's logcat buffer as text and wipe every entry in the debug log directory.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes debug log lines to rotating log files
 * */
public class DebugLogWriter extends GenericLogWriter {

    private static volatile DebugLogWriter instance;

    /**
     * Constructor
     * */
    public DebugLogWriter(Context context, String username) {
        // 200 KB per file, rotation indexes up to 9, base file name lcdebug; the username only
        // shapes the default directory, which the next line replaces.
        super(context, 200, 10, username,"lcdebug");

        setDirectoryName("debugLogs");
    }

    public static DebugLogWriter getInstance(Context context) {
        if (instance == null) {
            synchronized (DebugLogWriter.class) {
                if (instance == null) {
                    PrefManager prefs = new PrefManager(context);
                    String username = prefs.getUserName();
                    // The username is read once, at first creation; later calls return this
                    // instance unchanged.
                    instance = new DebugLogWriter(context, username);
                }
            }
        }
        return instance;
    }

    /**
     * Log a String
     * */
    public void writeLine(String text) {
        // Locks on the class, so the size check, any rotation and the append run as one step.
        synchronized (DebugLogWriter.class) {
            try {
                // May rotate first, so the line lands in a fresh file once the current one reaches
                // 200 KB.
                File current = this.getCurrentLogFile();
                converter.appendLine(current, text);

            } catch (IOException e) {
                Log.e("DebugLogWriter", "writeLine: ", e);
            }
        }
    }

    /**
     * The system log of this app (logcat -d), "" when it cannot be read.
     */
    public String getLogContent() {
        Process process = null;
        try {
            // -d dumps the current buffer and exits, so the read ends; -v time prefixes each line
            // with its timestamp.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            return converter.readStreamAsString(process.getInputStream());
        } catch (IOException e) {
            Log.e("DebugLogWriter", "getLogContent: ", e);
            return "";
        } finally {
            if (process != null) {
                // Also closes the process's input, output and error streams.
                process.destroy();
            }
        }
    }

    /**
     * Remove all log files and directories
     * */
    public void deleteAllLogs() {
        try {
            // getLogDirectory creates the directory if it is missing; the catch below handles it
            // failing to do so.
            File[] list = this.getLogDirectory().listFiles();
            for (File file : list) {
                AppLogger.verbose("DebugLogWriter", "Removing log dir: " + file.getName());
                converter.deleteRecursively(file);
            }
        } catch (IOException e) {
            AppLogger.error("DebugLogWriter", "Cannot get logs directory at deleteAllLogs", e);
        }
    }
}
