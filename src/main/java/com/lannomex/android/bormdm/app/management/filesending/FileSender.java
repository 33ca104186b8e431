package com.lannomex.android.bormdm.app.management.filesending;

import android.content.Context;

/**
 * Uploads one queued file; each kind of file (device log, debug log, app backup) has its own.
 */
public interface FileSender {

    void upload(Context context, FileUploadService backendService, QueueFile queueFile);
}
