/*
 * Receives download-finished broadcasts, keeps only the one whose id was set, and turns that
 * download's DownloadManager row into a call to onDownloadComplete with a file path or to
 * onDownloadFailed. A caller subclasses it, calls setDownloadId with the id to watch, and
 * registers it. onReceive unregisters through the application context after the first matching
 * broadcast, so registration has to be on that context for the unregister to succeed.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;

public abstract class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * Matched against EXTRA_DOWNLOAD_ID. It stays 0 until setDownloadId is called, and a broadcast
     * lacking that extra also reads as 0.
     */
    private long downloadId;
    private DownloadManager downloadManager;

    public DownloadCompleteReceiver(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // get the refid from the download manager
        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        // make sure it's the same download we started
        if (referenceId != downloadId) {
            AppLogger.verbose("GenericFileDownloadRcvr", "Ignoring unrelated download " + referenceId);
            return;
        }

        // unregister receiver
        try {
            // Unregistering before the status check stops listening whether the download succeeded
            // or failed. A missing registration only logs a warning.
            context.getApplicationContext().unregisterReceiver(DownloadCompleteReceiver.this);
        } catch (IllegalArgumentException e) {
            AppLogger.warn("GenericFileDownloadRcvr", "Receiver is not registered.");
        }

        // see if the download was successful
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(referenceId);
        Cursor c = downloadManager.query(query);
        // No row for the id, for example because the download was removed, is treated as a
        // failure.
        if (!c.moveToFirst()) {
            AppLogger.error("GenericFileDownloadRcvr", "Empty row");
            c.close();
            onDownloadFailed();
            return;
        }

        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        // Any status other than successful goes to onDownloadFailed. Before that, the reason code
        // is logged and the status is shown to the user.
        if (DownloadManager.STATUS_SUCCESSFUL != c.getInt(statusIndex)) {
            AppLogger.error("GenericFileDownloadRcvr",
                    "Download Failed, status code: " + c.getInt(statusIndex));
            int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(reasonIndex);
            AppLogger.error("GenericFileDownloadRcvr", "Download Failed, reason: " + reason);
            AppUtils.showMessage(context, "Download Failed, status code: " + c.getInt(statusIndex));
            c.close();
            onDownloadFailed();
            return;
        }

        String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        c.close();
        filename = Uri.parse(filename).getPath();

        AppLogger.debug("GenericFileDownloadRcvr", "onReceive: filePath=" + filename);
        onDownloadComplete(filename);
    }

    public abstract void onDownloadComplete(String filePath);

    public abstract void onDownloadFailed();

}
