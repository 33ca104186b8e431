/*
 * Keeps a set of blocked package names in two places, the persisted list in PrefManager and the
 * in-memory list held statically by AppBlockService, and starts or stops that service and its
 * periodic check through AppUtils. blockApp and unblockApp change both lists together, and
 * reloadBlockedApps rebuilds the in-memory list from the persisted one.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

public class AppBlockManager {

    private final Context context;
    private final Intent blockServiceIntent;
    private PrefManager settings;
    private AndroidHelper taskHelper;

    public AppBlockManager(Context context) {
        this.context = context;
        this.settings = new PrefManager(context);
        this.blockServiceIntent = new Intent(context, AppBlockService.class);
        this.taskHelper = new AndroidHelper(context);

    }

    private void stopBlockService() {
        context.stopService(blockServiceIntent);
    }

    private void startBlockService() {
        context.startService(blockServiceIntent);
    }

    public void blockApp(String packageName) {
        // The service is started only when AndroidHelper does not report it running, so repeated
        // calls do not start it again.
        if(!taskHelper.isServiceRunning(AppBlockService.class)) {
            startBlockService();
        }

        if (isBlockServiceRunning()) {
            AppUtils.scheduleAppBlockCheck(context);
        }

        // The isAppBlocked check keeps a package from being added twice to either list when
        // blockApp is called again for it.
        if (!isAppBlocked(packageName)) {
            settings.addToAppBlockList(packageName);
            AppBlockService.addBlockedApp(packageName);
        }

    }

    public void unblockApp(String packageName) {
        if (isAppBlocked(packageName)) {
            AppBlockService.removeBlockedApp(packageName);
        }
        // The persisted list may hold the app before the in-memory list is reloaded.
        settings.removeFromAppBlockList(packageName);

        if (isBlockServiceRunning()) {
            AppUtils.cancelAppBlockCheck();
            stopBlockService();
        }

    }

    public void reloadBlockedApps() {
        // Clearing first makes the in-memory list an exact copy of the persisted one, dropping any
        // name no longer stored.
        AppBlockService.clearBlockedApps();
        AppBlockService.addBlockedApps(settings.getAppBlockList());
        if (isBlockServiceRunning()) {
            AppUtils.cancelAppBlockCheck();
            stopBlockService();
        }
    }


    public boolean isBlockServiceRunning() {
        return AppBlockService.hasNoBlockedApps();
    }

    public boolean isAppBlocked(String packageName) {
        return AppBlockService.isAppBlocked(packageName);
    }

}
