/*
 * Static logger that sends each accepted message both to a file through DebugLogWriter and to
 * Android's Log. Every level method first checks its level against logLevel unless debugEnabled is
 * true. It then builds a header with formatMessage and, when a throwable is given, writes the text
 * from stackTraceToString as a second file line. init sets fileLogger and processName, so it has
 * to run before the first message that passes the check. The debugOnly methods skip both logLevel
 * and the file, and write to Log only when debugEnabled is true.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.management.log.DebugLogWriter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppLogger {

    /**
     * Set by init from PrefManager.getUserName and shown in angle brackets in each file header.
     */
    private static String processName;
    /**
     * Computed once when the class loads and reused in every header.
     */
    private static final int pid = AppUtils.getProcessId();

    /**
     * Read once when the class loads; when true, every level method emits regardless of logLevel.
     */
    private static final boolean debugEnabled = new OperatorConfig().isOperatorSpecific();
    // Levels: 0 verbose, 10 debug, 20 info, 30 warn, 40 error, 1000 none
    private static int logLevel = 40;
    /**
     * Set only by init, which is why init must come before any message that passes the level
     * check.
     */
    private static DebugLogWriter fileLogger;

    /**
     * A null argument restores the default 40. Any value outside the six listed keeps the current
     * level and reports it through error; for example, setLogLevel(25) leaves the level unchanged
     * and logs "Undefined log level value: 25".
     */
    public static void setLogLevel(Integer level) {
        if (level == null)
            logLevel = 40;
        else if (level == 0 || level == 20 || level == 10
                || level == 30 || level == 40 ||
                level == 1000) {
            logLevel = level;
        }
        else
            AppLogger.error("Log", "Undefined log level value: " + level);
    }

    public static void init(Context context) {
        PrefManager prefManager = new PrefManager(context);
        processName = prefManager.getUserName();
        fileLogger = DebugLogWriter.getInstance(context);
        // The stored preference replaces the level directly, without the value check that
        // setLogLevel applies.
        logLevel = prefManager.getDebugLogLevel();
    }

    public static void verbose(String tag, String message) {
        // A message passes when logLevel is at or below the method's own level. verbose needs 0,
        // debug 10 or less, info 20 or less, warn 30 or less, and error and wtf 40 or less, so
        // 1000 silences all of them unless debugEnabled is true.
        if (!debugEnabled && logLevel > 0) {
            return;
        }

        String level = "V/";
        String stackTrace = formatMessage(tag, level) + message;

        fileLogger.writeLine(stackTrace);
        Log.v(tag, message);
    }

    public static void info(String tag, String message) {
        if (!debugEnabled && logLevel > 20) {
            return;
        }

        String level = "I/";
        String stackTrace = formatMessage(tag, level) + message;

        fileLogger.writeLine(stackTrace);
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable t) {
        if (!debugEnabled && logLevel > 20) {
            return;
        }

        // The message and the stack trace go to the file as two lines that share one header, while
        // Log receives the throwable itself.
        String header = formatMessage(tag, "I/");
        fileLogger.writeLine(header + message);
        fileLogger.writeLine(header + stackTraceToString(t));
        Log.i(tag, message, t);
    }

    public static void debug(String tag, String message) {
        if (!debugEnabled && logLevel > 10) {
            return;
        }

        String level = "D/";
        String stackTrace = formatMessage(tag, level) + message;

        fileLogger.writeLine(stackTrace);
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        if (!debugEnabled && logLevel > 30) {
            return;
        }

        String level = "W/";
        String stackTrace = formatMessage(tag, level) + message;

        fileLogger.writeLine(stackTrace);
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        if (!debugEnabled && logLevel > 30) {
            return;
        }

        String level = "W/";
        String header = formatMessage(tag, level);
        String messagLine = header + message;
        String stackTrace = header + stackTraceToString(t);

        fileLogger.writeLine(messagLine);
        fileLogger.writeLine(stackTrace);

        Log.w(tag, message, t);
    }

    /**
     * Only the stack trace reaches the file; if stackTraceToString returns an empty string, the
     * file line is just the header.
     */
    public static void warn(String tag, Throwable t) {
        if (!debugEnabled && logLevel > 30) {
            return;
        }

        String level = "W/";
        String stackTrace = formatMessage(tag, level) + stackTraceToString(t);

        fileLogger.writeLine(stackTrace);
        Log.w(tag, t);
    }

    public static void error(String tag, String message) {
        if (!debugEnabled && logLevel > 40) {
            return;
        }

        String level = "E/";
        String stackTrace = formatMessage(tag, level) + message;

        fileLogger.writeLine(stackTrace);
        Log.e(tag, message);
    }

    /**
     * Short alias for error(tag, message); logException below forwards the same way to the
     * three-argument error.
     */
    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logException(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    public static void error(String tag, String message, Throwable t) {
        if (!debugEnabled && logLevel > 40) {
            return;
        }

        String level = "E/";
        String header = formatMessage(tag, level);
        String messagLine = header + message;
        String stackTrace = header + stackTraceToString(t);

        fileLogger.writeLine(messagLine);
        fileLogger.writeLine(stackTrace);
        Log.e(tag, message, t);
    }

    public static void wtf(String tag, String message) {
        if (!debugEnabled && logLevel > 40) {
            return;
        }

        String level = "A/";
        String stackTrace = formatMessage(tag, level) + message;

        fileLogger.writeLine(stackTrace);
        Log.wtf(tag, message);
    }

    public static void wtf(String tag, String message, Throwable t) {
        if (!debugEnabled && logLevel > 40) {
            return;
        }

        String level = "A/";
        String header = formatMessage(tag, level);
        String messagLine = header + message;
        String stackTrace = header + stackTraceToString(t);

        fileLogger.writeLine(messagLine);
        fileLogger.writeLine(stackTrace);
        Log.wtf(tag, message, t);
    }

    /**
     * Goes only to Log.d, never to the file, and ignores logLevel entirely.
     */
    public static void debugOnly(String tag, String message) {
        if (!debugEnabled) {
            return;
        }

        Log.d(tag, message);
    }

    public static void debugOnly(String tag, String message, Throwable t) {
        if (!debugEnabled) {
            return;
        }

        Log.d(tag, message, t);
    }

    /**
     * Builds the file-line prefix from a fresh timestamp in month-day hour:minute:second.millis
     * form, the level and tag, the pid and processName. For tag "Net", level "E/" and pid 1234 it
     * yields "<time> E/Net  ( 1234): <name> ". A new SimpleDateFormat per call avoids sharing that
     * non-thread-safe class between threads.
     */
    private static String formatMessage(String tag, String level) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        final String date = dateFormat.format(new Date());

        final String tagAndLevel = level + tag;
        final String process = "<" + processName + ">";
        final String header = date
                + " " + tagAndLevel + "  ( " + pid + "): "
                + process + " ";

        return header;
    }

    /**
     * Returns an empty string for null, and also when any throwable in the cause chain is an
     * UnknownHostException, so those failures log only their message line. Otherwise it returns
     * the printStackTrace output of t, including its causes.
     */
    private static String stackTraceToString(Throwable t) {
        if (t == null) {
            return "";
        }

        Throwable logThrowable = t;
        while (logThrowable != null) {
            if (logThrowable instanceof UnknownHostException) {
                return "";
            }
            logThrowable = logThrowable.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

}
