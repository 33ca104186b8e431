package com.lannomex.android.bormdm.app.management.app.fragments;

import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppManager;

import de.iotiq.android.gbs.R;

/**
 * Catalog tab "need uninstall": uninstall requests (type 1) still pending. Tapping asks the
 * system to remove the app.
 */
public class NeedUninstallFragment extends AppListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_need_uninstall;
    }

    @Override
    protected boolean accept(AppInfo appInfo) {
        return appInfo.getType() == 1 && !isDone(appInfo);
    }

    @Override
    protected String getStatusText(AppInfo appInfo) {
        return getString(R.string.app_status_tap_to_uninstall);
    }

    @Override
    protected void onAppClicked(AppInfo appInfo, AppManager appManager) {
        appManager.uninstall(appInfo);
    }
}
