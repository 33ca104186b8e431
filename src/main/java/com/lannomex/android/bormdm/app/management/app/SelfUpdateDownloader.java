/*
 * Handles the result of a download. On success, it records the file path in the given AppInfo and
 * in the AppInfoStore, then asks the app manager to install the file as a self update. Failures
 * are only logged.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class SelfUpdateDownloader extends DownloadCompleteReceiver {
    private final AppManager installer;
    private final AppInfoStore appInfoStore;
    private final AppInfo appInfo;

    public SelfUpdateDownloader(
            final AppManager installer,
            final AppInfoStore appInfoStore,
            final Context context,
            final AppInfo appInfo
    ) {
        super(context);
        this.installer = installer;
        this.appInfoStore = appInfoStore;
        this.appInfo = appInfo;
    }

    @Override
    public void onDownloadComplete(String filePath) {
        try {
            // The path is stored before the install call, so it stays recorded even when
            // selfUpdateApplication throws NotSupportedException.
            appInfo.setPath(filePath);
            appInfoStore.updateAppInfo(appInfo);
            installer.selfUpdateApplication(filePath);
        } catch (NotSupportedException e) {
            AppLogger.debug("SelfUpdateDownloadReceiver", "selfUpdateApplication is not supported");
        }
    }

    @Override
    public void onDownloadFailed() {
        AppLogger.warn("SelfUpdateDownloadReceiver", "Download Devicekeeper apk is failed");
    }
}
