/*
 * Lists install requests that are not yet done. A tap hands the entry to queueDownload when it has
 * a path or url, and otherwise opens the package's store page through a market: link.
 */
package com.lannomex.android.bormdm.app.management.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppManager;

import de.iotiq.android.gbs.R;

/**
 * Catalog tab "need install": install requests (type 0) still pending. Tapping installs a
 * downloaded APK or downloads it from its url; an entry without url opens the store page.
 */
public class NeedInstallFragment extends AppListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_need_install;
    }

    @Override
    protected boolean accept(AppInfo appInfo) {
        return appInfo.getType() == 0 && !isDone(appInfo);
    }

    @Override
    protected String getStatusText(AppInfo appInfo) {
        if (appInfo.getStatus() == 4) {
            return getString(R.string.app_status_downloading);
        }
        if (appInfo.getStatus() == 5) {
            return getString(R.string.app_status_newer_version);
        }
        return getString(R.string.app_status_tap_to_install);
    }

    @Override
    protected void onAppClicked(AppInfo appInfo, AppManager appManager) {
        // Entries that are downloading (4) or rejected for a newer installed version (5) ignore
        // taps, matching their status text.
        if (appInfo.getStatus() == 4 || appInfo.getStatus() == 5) {
            return;
        }
        boolean hasPath = appInfo.getPath() != null && !appInfo.getPath().isEmpty();
        boolean hasUrl = appInfo.getUrl() != null && !appInfo.getUrl().isEmpty();
        // Either a local path or a url is enough to hand the entry to queueDownload.
        if (hasPath || hasUrl) {
            appManager.queueDownload(appInfo);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.getPackageName()));
        try {
            // When no app handles market: links, the tap only produces a log entry.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.warn("NeedInstallFragment", "No store app for " + appInfo.getPackageName());
        }
    }
}
