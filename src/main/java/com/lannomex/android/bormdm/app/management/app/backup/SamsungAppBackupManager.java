/*
 * Implements app data backup and restore on Samsung devices. backUpApps writes each package's data
 * through the Samsung ApplicationPolicy into a new file under files/app_backups. Each successful
 * file is queued for upload under the current user. restoreApp only queues the request;
 * AppRestorer later downloads the backup and calls restoreAppData. If QueueManager returns no
 * queue for the user, a NotSupportedException is thrown.
 */
package com.lannomex.android.bormdm.app.management.app.backup;

import android.app.enterprise.ApplicationPolicy;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Backs up app data through the Samsung ApplicationPolicy into files that are queued for upload
 * (AppFileSender), and queues restores for AppRestorer.
 */
public class SamsungAppBackupManager extends AppBackupManager {

    private static final String TAG = "SamsungAppBackupManager";

    private final PrefManager prefs;

    public SamsungAppBackupManager(Context context) {
        super(context);
        this.prefs = new PrefManager(context);
    }

    @Override
    public void restoreApp(AppRestoreInfo appRestoreInfo) throws NotSupportedException {
        PersistentQueue<AppRestoreInfo> queue = new QueueManager(context).restoreInfoQueue(prefs.getUserName());
        if (queue == null) {
            throw new NotSupportedException();
        }
        queue.push(appRestoreInfo);
    }

    @Override
    public void backUpApps(List<String> packageNames) throws NotSupportedException {
        String userName = prefs.getUserName();
        PersistentQueue<QueueFile> queue = new QueueManager(context).backupFileQueue(userName);
        if (queue == null) {
            throw new NotSupportedException();
        }
        File directory = new File(context.getFilesDir(), "app_backups");
        // If the directory cannot be made, nothing is backed up and the last backup date is left
        // unchanged.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            AppLogger.error(TAG, "Cannot create " + directory);
            return;
        }
        ApplicationPolicy applicationPolicy = getApplicationPolicy();
        for (String packageName : packageNames) {
            // The one timestamp both names the file and becomes the QueueFile creation time;
            // package a.b gives a.b_ followed by the milliseconds and .bak.
            long createdAt = System.currentTimeMillis();
            File file = new File(directory, packageName + "_" + createdAt + ".bak");
            boolean done = false;
            // Create and truncate make a leftover file with the same name start empty.
            // Try-with-resources closes the descriptor before the file is queued.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
                done = applicationPolicy.backupApplicationData(packageName, descriptor);
            } catch (IOException | SecurityException e) {
                AppLogger.error(TAG, "Backup failed for " + packageName, e);
            }
            // A failed or refused backup leaves no file behind and nothing in the queue.
            if (done) {
                queue.push(new QueueFile(file.getAbsolutePath(), userName, createdAt));
            } else {
                AppLogger.warn(TAG, "No backup for " + packageName);
                file.delete();
            }
        }
        // Recorded after the loop even when some or all packages failed.
        prefs.setLastAppBackupDate(System.currentTimeMillis());
    }

    /**
     * Writes the backup in file back into the app's data; true on success.
     */
    public boolean restoreAppData(String packageName, File file) {
        // Opened read-only; any open or policy error is logged and reported as false, so callers
        // only see a boolean.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            return getApplicationPolicy().restoreApplicationData(packageName, descriptor);
        } catch (IOException | SecurityException e) {
            AppLogger.error(TAG, "Restore failed for " + packageName, e);
        }
        return false;
    }

    private ApplicationPolicy getApplicationPolicy() {
        return new SamsungHelper(context).getEnterpriseManager().getApplicationPolicy();
    }
}
