/*
 * Turns single-app mode on and off. It keeps a foreground lock service, the persisted preference
 * and the static locked package in SingleAppService in step. The static locked package is the only
 * source for isSingleAppActive. refreshSingleApp reloads it from preferences, for example after a
 * restart.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;

public class SingleAppManager {
    private final Intent serviceIntent;
    private AndroidHelper serviceChecker;
    private PrefManager settings;
    private final Context context;


    public SingleAppManager(Context context) {
        this.context = context;
        settings = new PrefManager(context);
        serviceIntent = new Intent(context, SingleAppService.class);
        serviceChecker = new AndroidHelper(context);
    }

    private void stopAppService() {
        context.stopService(serviceIntent);
    }

    private void startAppService() {
        context.startService(serviceIntent);
    }

    public void enableSingleApp(String packageName, boolean promptPassword) {
        if (!serviceChecker.isServiceRunning(SingleAppService.class)) {
            startAppService();
        }
        // This is checked before setLockedPackage below, so startSingleAppMode runs only when
        // moving from inactive to active, not when switching packages.
        if (!isSingleAppActive()) {
            AppUtils.startSingleAppMode(context);
        }
        settings.setSingleApp(packageName);
        SingleAppService.setLockedPackage(packageName);
        SingleAppService.setHasPassword(promptPassword);
    }


    public void disableSingleApp() {
        if (isSingleAppActive()) {
            SingleAppService.setLockedPackage(null);
            settings.setSingleApp(null);
        }
        // Mode teardown and service stop run even when no package was locked.
        AppUtils.stopSingleAppMode();
        stopAppService();
    }

    public void refreshSingleApp() {
        // A null preference clears the lock, and then the mode and service are stopped below.
        SingleAppService.setLockedPackage(settings.getSingleApp());
        if (!isSingleAppActive()) {
            AppUtils.stopSingleAppMode();
            stopAppService();
        }
    }

    public boolean isSingleAppActive() {
        return SingleAppService.getLockedPackage() != null;
    }
}
