/*
 * Uploads one queued device log archive synchronously on the caller's thread. upload gathers the
 * user name, device id and time zone offset and builds a QueueFileSendCallback for the user's log
 * file queue. performUpload then runs the blocking request and feeds its result or RetrofitError
 * to that callback. A static flag lets LogSendTask see that an upload is in progress.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.management.filesending.FileSender;
import com.lannomex.android.bormdm.app.management.filesending.FileUploadService;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.management.filesending.QueueFileSendCallback;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class LogFileUploader implements FileSender {

    /**
     * Shared across all instances; true only during the blocking request in performUpload.
     */
    private static volatile boolean uploading;
    /**
     * Created for each upload and cleared right after, so no callback carries over to the next
     * item.
     */
    private QueueFileSendCallback pendingCallback;
    private PrefManager prefs;

    public static boolean isUploading() {
        return uploading;
    }

    @Override
    public void upload(Context context, FileUploadService backendService, QueueFile queueFile) {

        File file = new File(queueFile.getFilePath());

        TypedFile requestFile = new TypedFile("application/octet-stream", file);
        AndroidHelper settings = new AndroidHelper(context);

        // get parameters for request
        String username = queueFile.getUserName();
        // An empty user name is sent as no-user, but the queue lookup below still uses the stored
        // name.
        if (username.equals("")) {
            username = "no-user";
        }

        String deviceId = settings.getUdid();

        int timeZone = settings.getTimezoneOffsetMinutes();

        // create callback
        QueueManager queueManager = new QueueManager(context);
        PersistentQueue<QueueFile> queue = queueManager.logFileQueue(queueFile.getUserName());

        // set pending callback
        if (this.pendingCallback == null) {
            this.pendingCallback = new QueueFileSendCallback(queue, queueFile);
        }

        performUpload(context, backendService, username, deviceId, requestFile, this.pendingCallback, timeZone);
        this.pendingCallback = null;
    }

    /**
     * Perform file upload using given service
     * */
    private void performUpload(Context context, FileUploadService backendService, String username, String deviceId, TypedFile requestFile, QueueFileSendCallback callback, int timeZone) {
        RestResult result;
        try {
            uploading = true;
            // Blocks until the server answers; throws RetrofitError for network and HTTP errors.
            result = backendService.uploadDeviceLogs(username, deviceId, timeZone, requestFile);
            if (prefs == null) {
                prefs = new PrefManager(context);
            }
            // Recorded whenever the server returned a body, even one whose status is fail or
            // error.
            prefs.setLastConnectionTime(System.currentTimeMillis());
            // No Response is available from the synchronous call, so null is passed.
            callback.handleResult(result, null);
        } catch (RetrofitError err) {
            callback.failure(err);
        } finally {
            // Reset in finally, so an exception other than RetrofitError does not leave the flag
            // set.
            uploading = false;
        }
    }
}
