package com.lannomex.android.bormdm.app.management.app.fragments;

import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppManager;

import de.iotiq.android.gbs.R;

/**
 * Catalog tab "uninstalled": uninstall requests (type 1) that are done. Nothing to do on a tap.
 */
public class UninstalledAppsFragment extends AppListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_uninstalled_apps;
    }

    @Override
    protected boolean accept(AppInfo appInfo) {
        return appInfo.getType() == 1 && isDone(appInfo);
    }

    @Override
    protected String getStatusText(AppInfo appInfo) {
        return getString(R.string.app_status_done);
    }

    @Override
    protected void onAppClicked(AppInfo appInfo, AppManager appManager) {
    }
}
