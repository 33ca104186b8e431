/*
 * Sends one queued debug log archive to the debug log endpoint asynchronously. upload builds the
 * multipart file, reads the device id and time zone offset, and attaches a QueueFileSendCallback
 * bound to the shared debug log queue. That callback later deletes or reschedules the item. If a
 * result intent and key were supplied, the callback also broadcasts the outcome locally.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.management.filesending.FileSender;
import com.lannomex.android.bormdm.app.management.filesending.FileUploadService;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.management.filesending.QueueFileSendCallback;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.File;

import retrofit.mime.TypedFile;

public class DebugLogUploader implements FileSender {

    /**
     * Both may be null; uploads then run without any broadcast.
     */
    private final Intent resultIntent;
    private final String resultKey;

    /**
     * Constructor
     * @param resultIntent Callback intent for final result
     * @param resultKey Key name for callback Intent
     * */
    public DebugLogUploader(Intent resultIntent, String resultKey) {
        this.resultIntent = resultIntent;
        this.resultKey = resultKey;
    }

    @Override
    public void upload(Context context, FileUploadService backendService, QueueFile queueFile) {

        File file = new File(queueFile.getFilePath());

        TypedFile requestFile = new TypedFile("application/octet-stream", file);
        AndroidHelper settings = new AndroidHelper(context);

        // get parameters for request
        String username = queueFile.getUserName();
        String deviceId = settings.getUdid();
        int timeZone = settings.getTimezoneOffsetMinutes();

        // create callback
        QueueManager queueManager = new QueueManager(context);
        // The callback always targets the debug log queue, whichever queue the item came from.
        PersistentQueue<QueueFile> queue = queueManager.debugLogQueue();

        QueueFileSendCallback callback;
        if (resultIntent != null && resultKey != null) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            callback = new QueueFileSendCallback(queue, queueFile, resultIntent, resultKey, broadcaster);
        } else {
            callback = new QueueFileSendCallback(queue, queueFile);
        }

        // Returns at once; the item stays queued until the callback deletes or reschedules it.
        backendService.uploadDebugLogs(username, deviceId, timeZone, requestFile, callback);
    }
}
