/*
 * Zips rotated log files from a directory into a timestamped archive and queues it for upload,
 * either on a background thread or inline through run. The constructor picks the queue, file
 * prefix and keep count from logType. run collects matching files into the zip. finalizeArchive
 * deletes the sources and enqueues the archive only if the zip opens; otherwise it discards the
 * zip and leaves the sources for another run. After enqueueing, the queue is trimmed while no log
 * upload is in progress.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Compress and move log files to send queue
 * */
public class LogSendTask implements Runnable {

    public interface SendCompleteListener {
        void onSendComplete();
    }

    private int keepCount;
    private final File logDir;
    private SendCompleteListener listener;
    private final IOUtil converter;
    private PersistentQueue<QueueFile> queue;
    private final String filePrefix;
    private final String deviceId;

    public LogSendTask(Context context, File logDir, int logType) {
        PrefManager prefs = new PrefManager(context);
        this.logDir = logDir;

        // logType 111 selects the user's log file queue, prefix lcbor. and keep count 50; any
        // other value selects the debug log queue, prefix lcdebug. and keep count 11.
        if (logType == 111) {
            QueueManager qsManager = new QueueManager(context);
            queue = qsManager.logFileQueue(prefs.getUserName());

            this.keepCount = 50;
        } else {
            QueueManager qsManager = new QueueManager(context);
            queue = qsManager.debugLogQueue();

            this.keepCount = 11;
        }

        this.converter = new IOUtil();
        this.filePrefix = logType == 111 ? "lcbor." : "lcdebug.";
        // Holds the user name from preferences and is passed as the second QueueFile constructor
        // argument.
        this.deviceId = prefs.getUserName();
    }

    /**
     * Start the thread for compressing log files
     * */
    public void start() {
        // The task runs on its own named thread; calling run directly does the work synchronously.
        Thread thread = new Thread(this, "LogSendTask");
        thread.start();
    }

    public void setListener(SendCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        try {
            // Named by the current millisecond time, the archive sits in logDir but does not start
            // with the prefix, so later runs do not pick it up.
            File outputFile = new File(logDir, new Date().getTime() + ".zip");

            ArrayList<File> consumed = new ArrayList<>();

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // The trailing dot in the prefix matches rotated files such as lcdebug.0 but
                    // not the active base file lcdebug.
                    return  filename.startsWith(filePrefix);
                }
            };
            // consumed is handed to addFilesToZip and afterwards read as the source files to
            // delete.
            converter.addFilesToZip(consumed, logDir, filter, outputFile, keepCount);

            this.finalizeArchive(outputFile, consumed);
            // advise caller if provided
            if (this.listener != null) {
                // Called only after the archive step completes; an exception skips it.
                this.listener.onSendComplete();
            }

        } catch (Exception e) {
            AppLogger.error("LogSendTask", "Exception", e);
            // report it
            AppUtils.reportError(e, null);
        }
    }

    /**
     * create a Queue item for the zip file
     * @param outputFile zip file to be processed
     * @param consumed list of consumed files
     */
    private void finalizeArchive(File outputFile, List<File> consumed) {
        // If no archive exists, nothing is deleted or queued.
        if (outputFile.exists()) {
            if (isValidZip(outputFile)) {
                // delete consumed files
                for (File file : consumed) {
                    converter.deleteFile(file);
                }
                // add zip to queue
                enqueueArchive(outputFile);

            } else {
                // delete invalid zip
                converter.deleteFile(outputFile);
            }
        }
    }

    /**
     * check the validity of created zip file
     * @param file closed zip file
     * @return validation status of the zip
     */
    private boolean isValidZip(File file) {
        ZipFile zipFile;
        try {
            // Opening succeeds only if the zip's central directory can be read; entries are not
            // checked.
            zipFile = new ZipFile(file);
        } catch (IOException e) {
            return false;
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            AppLogger.error("LogSendTask", "", e);
        }
        return true;
    }

    /**
     * Add zip file to log file queue
     * */
    private void enqueueArchive(File outputFile) {
        QueueFile queueFile = new QueueFile(outputFile.getAbsolutePath(), deviceId, new Date().getTime());

        queue.push(queueFile);
        trimQueue();
    }

    private void trimQueue() {
        // Runs only while the queue holds more than 50 items and no LogFileUploader request is in
        // flight, deleting the file of the head item.
        while (queue.getItemCount() > 50 && !LogFileUploader.isUploading()) {
            QueueFile file = queue.peek();
            file.deleteFile();
        }
    }
}
