/*
 * Replaces the update reminder with a self-update when a download URL is set. It either installs
 * from the stored self AppInfo path or passes a new AppInfo carrying the URL to
 * appManager.updateApp. Once the installed version meets the minimum, it deletes the stored
 * download and cancels it.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class AppPolicyManagerCompat extends AppPolicyManager {
    private final AppInfoStore appInfoStore;
    private AppInfo currentAppInfo;

    public AppPolicyManagerCompat(Context context) {
        super(context);
        appInfoStore = new AppInfoStore(context);
        currentAppInfo = appInfoStore.getSelfAppInfo();
    }

    @Override
    public void notifyUpdate() {
        String url = appHelper.getUpdateAlarmUrl();
        int type = appHelper.getUpdateAlarmType();
        // An empty URL keeps the base notification or alert path, since there is nothing to
        // download.
        if ("".equals(url)) {
            if (type == 10) {
                showNotification(url);
            } else if (type == 20) {
                startDummyActivity(url);
            }
        } else {
            try {
                // With no stored self AppInfo, a new one carrying the URL is handed to updateApp
                // and kept in currentAppInfo. A later call on this instance therefore installs
                // from its path instead.
                if (currentAppInfo == null) {
                    currentAppInfo = new AppInfo(context.getPackageName(), 3, 2, "");
                    currentAppInfo.setUrl(url);
                    appManager.updateApp(currentAppInfo);
                } else {
                    appManager.selfUpdateApplication(currentAppInfo.getPath());
                }
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("SamUpdateVersionMan", "NotSupportedException in checkNewVersion");
            }
        }
    }

    @Override
    public boolean isUpdateRequired() {
        // Once the installed version reaches the minimum, the stored self download file is deleted
        // and the self download is cancelled before false is returned.
        if (logManager.getAppVersionCode() >= appHelper.getUpdateAlarmVersion()) {
            if (currentAppInfo != null) {
                appManager.deleteFile(currentAppInfo.getPath());
                appInfoStore.cancelSelfDownload();
            }
            return false;
        }

        return true;
    }
}
