package com.lannomex.android.bormdm.app.management.app.backup;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * App data backup and restore. A plain device cannot read or write another app's data, so both
 * are not supported here; SamsungAppBackupManager does them.
 */
public class AppBackupManager {

    protected final Context context;

    public AppBackupManager(Context context) {
        this.context = context;
    }

    public void restoreApp(AppRestoreInfo appRestoreInfo) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void backUpApps(List<String> packageNames) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
