/*
 * Processes queued app restores. Each due item's backup is downloaded to the cache directory,
 * written back into the app by SamsungAppBackupManager and then deleted. The outcome is sent as an
 * app_restore push result before the item leaves the queue. Only a failed download keeps the item
 * queued, with a raised fail count and a wait time stored through queue.update. processQueue
 * returns how many items it started.
 */
package com.lannomex.android.bormdm.app.management.app.backup;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Works through the queued restores: downloads each backup, has the backup manager write it back
 * into the app and reports the result for the push message. A failed download is retried with a
 * growing wait, at most 10 times.
 */
public class AppRestorer implements ItemProcessor {

    private static final String TAG = "AppRestorer";
    private static final int MAX_FAILS = 10;

    private final Context context;
    private final SamsungAppBackupManager backupManager;
    private final PersistentQueue<AppRestoreInfo> queue;

    public AppRestorer(Context context, SamsungAppBackupManager backupManager, PersistentQueue<AppRestoreInfo> queue) {
        this.context = context;
        this.backupManager = backupManager;
        this.queue = queue;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int processQueue() {
        int processed = 0;
        // Reads at most 100 items; items still waiting for their retry time or already being
        // processed are skipped and not counted.
        List<AppRestoreInfo> items = queue.getItems(100);
        for (AppRestoreInfo item : items) {
            if (item.getWaitUntilTimestamp() > System.currentTimeMillis() || AppUtils.isBeingProcessed(item)) {
                continue;
            }
            processed++;
            restore(item);
        }
        return processed;
    }

    private void restore(AppRestoreInfo item) {
        // One cache file per package, so a second restore of the same package overwrites the
        // earlier download. The file is deleted after a failed download or after the restore
        // attempt.
        File file = new File(context.getCacheDir(), "restore_" + item.getPackageName() + ".bak");
        try {
            download(item.getBackupUrl(), file);
        } catch (IOException e) {
            AppLogger.warn(TAG, "Download failed for " + item + ": " + e.getMessage());
            file.delete();
            handleFailure(item);
            return;
        }
        // A restore that returns false is reported as an error and dropped, not retried.
        boolean restored = backupManager.restoreAppData(item.getPackageName(), file);
        file.delete();
        sendResult(item, restored ? ResultJsonHelper.successResult("restored")
                : ResultJsonHelper.errorResult("Cannot restore " + item.getPackageName()));
        queue.deleteItem(item.getQueueId());
    }

    private void handleFailure(AppRestoreInfo item) {
        // Waits grow by 120000 ms per failure: the first failure waits 2 minutes and the third
        // waits 6. The tenth failure sends an error and removes the item instead.
        int failCount = item.getFailCount() + 1;
        if (failCount >= MAX_FAILS) {
            sendResult(item, ResultJsonHelper.errorResult("Cannot download backup"));
            queue.deleteItem(item.getQueueId());
            return;
        }
        item.setFailCount(failCount);
        item.setWaitUntilTimestamp(System.currentTimeMillis() + Math.min(120000L * failCount, 1800000L));
        queue.update(item);
    }

    private void download(String link, File target) throws IOException {
        AndroidHelper helper = new AndroidHelper(context);
        String url = helper.resolveUrl(link);
        String token = helper.getJwtToken();
        if (token != null) {
            // The token is appended as an authToken query parameter, joined with & when the
            // resolved url already has a query.
            url = url + (url.contains("?") ? "&" : "?") + "authToken=" + token;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 is thrown as an IOException, so it takes the same retry
            // path as a network error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A result that PushResult rejects is only logged; the callers still remove the item.
     */
    private void sendResult(AppRestoreInfo item, JSONObject result) {
        try {
            PushResultClient.getInstance(context).enqueueAndSend(new PushResult(item.getMessageId(), "app_restore", result));
        } catch (InvalidPushResultException e) {
            AppLogger.error(TAG, "Invalid push result", e);
        }
    }
}
