/*
 * Lists install requests with status 0 or 2 and has the AppManager open the app when one is
 * tapped.
 */
package com.lannomex.android.bormdm.app.management.app.fragments;

import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppManager;

import de.iotiq.android.gbs.R;

/**
 * Catalog tab "installed": install requests (type 0) that are done. Tapping opens the app.
 */
public class InstalledAppsFragment extends AppListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_installed_apps;
    }

    @Override
    protected boolean accept(AppInfo appInfo) {
        // The complement of NeedInstallFragment's filter among type 0 entries.
        return appInfo.getType() == 0 && isDone(appInfo);
    }

    @Override
    protected String getStatusText(AppInfo appInfo) {
        return getString(R.string.app_status_tap_to_open);
    }

    @Override
    protected void onAppClicked(AppInfo appInfo, AppManager appManager) {
        appManager.openApp(appInfo);
    }
}
