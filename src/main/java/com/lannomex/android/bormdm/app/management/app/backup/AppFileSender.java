/*
 * Uploads one queued backup file as an octet-stream body, together with the user name, the device
 * udid, the file's creation time and the timezone offset in minutes. The call returns at once.
 * QueueFileSendCallback receives the outcome and applies it to the same user's backup file queue
 * that SamsungAppBackupManager fills.
 */
package com.lannomex.android.bormdm.app.management.app.backup;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.management.filesending.FileSender;
import com.lannomex.android.bormdm.app.management.filesending.FileUploadService;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.management.filesending.QueueFileSendCallback;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * Uploads an app backup file to /applicationbackupfiles; the result is applied to the backup file
 * queue of the file's user.
 */
public class AppFileSender implements FileSender {

    @Override
    public void upload(Context context, FileUploadService backendService, QueueFile queueFile) {
        AndroidHelper settings = new AndroidHelper(context);
        TypedFile requestFile = new TypedFile("application/octet-stream", new File(queueFile.getFilePath()));
        // The callback is bound to the queue named by the file's own user name, so the result
        // lands in the queue the file was read from.
        QueueFileSendCallback callback = new QueueFileSendCallback(
                new QueueManager(context).backupFileQueue(queueFile.getUserName()), queueFile);

        backendService.uploadAppBackup(queueFile.getUserName(), settings.getUdid(), queueFile.getCreatedAt(),
                settings.getTimezoneOffsetMinutes(), requestFile, callback);
    }
}
