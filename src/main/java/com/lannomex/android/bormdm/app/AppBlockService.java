/*
 * Watches the foreground apps while the screen is on and opens a block screen over any app whose
 * package is in a shared static list. onCreate builds the helpers and the check task and registers
 * a screen receiver. Screen-on, and onStartCommand when the screen is interactive, ask AppUtils to
 * schedule a check; screen-off cancels it. Each BlockCheckTask run tests the top packages and then
 * asks AppUtils to schedule the next run, so checks repeat until they are cancelled.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.activities.AppBlockActivity;

import java.util.ArrayList;
import java.util.List;

public class AppBlockService extends Service {

    /**
     * Static, so the list outlives service instances. Duplicates are kept, so adding a package
     * twice and removing it once leaves it blocked.
     */
    private static List<String> blockedApps = new ArrayList<String>();
    private static BlockCheckTask checkTask;
    /**
     * Bound to the main looper, so every check runs on the UI thread, whichever thread calls
     * scheduleCheck.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private AndroidHelper appStateHelper;
    private AppBlockManager blockStateHelper;
    /**
     * Set on the first package checked and never cleared, so reloadBlockedApps runs once per
     * service instance.
     */
    private boolean checked = false;
    private Context context;
    private ScreenStateReceiver screenReceiver;

    private final class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context requestContext, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppLogger.debug("AppBlockService", "Screen ON");
                AppUtils.scheduleAppBlockCheck(AppBlockService.this.context);
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppLogger.debug("AppBlockService", "Screen OFF");
                AppUtils.cancelAppBlockCheck();
            }
        }
    }

    public class BlockCheckTask implements Runnable {
        @Override
        public void run() {
            checkTopApps(AppBlockService.this.appStateHelper.getTopPackageNames());
            AppUtils.scheduleAppBlockCheck(AppBlockService.this.context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        if (this.appStateHelper == null) {
            this.appStateHelper = new AndroidHelper(this);
        }
        if (this.blockStateHelper == null) {
            this.blockStateHelper = new AppBlockManager(this);
        }
        // scheduleCheck and cancelScheduledCheck post and remove this static instance, so they
        // rely on onCreate having run. A later onCreate replaces the instance, and cancel then
        // removes only the newest task.
        checkTask = new BlockCheckTask();
        registerScreenReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isScreenOn;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }
        if (isScreenOn) {
            AppUtils.scheduleAppBlockCheck(this.context);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void registerScreenReceiver() {
        this.screenReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(this.screenReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static void addBlockedApp(String packageName) {
        blockedApps.add(packageName);
    }

    public static void addBlockedApps(List<String> packageNames) {
        blockedApps.addAll(packageNames);
    }

    public static void removeBlockedApp(String packageName) {
        blockedApps.remove(packageName);
    }

    public static void clearBlockedApps() {
        blockedApps.clear();
    }

    public static boolean isAppBlocked(String packageName) {
        return blockedApps.contains(packageName);
    }

    public static boolean hasNoBlockedApps() {
        return blockedApps.isEmpty();
    }

    public static void scheduleCheck(long delayMs) {
        handler.postDelayed(checkTask, delayMs);
    }

    public static void cancelScheduledCheck() {
        handler.removeCallbacks(checkTask);
    }

    /**
     * A null array is logged and ignored, and an empty one returns before the one-time reload.
     * Every listed package found in blockedApps opens its own block screen, so two blocked
     * packages open two screens.
     */
    public void checkTopApps(String[] topPackages) {
        if (topPackages == null) {
            AppLogger.wtf("AppBlockService", "Can't get top task.");
            return;
        }
        for (String packageName : topPackages) {
            if (!this.checked) {
                this.blockStateHelper.reloadBlockedApps();
                this.checked = true;
            }
            if (blockedApps.contains(packageName)) {
                launchBlockActivity(packageName);
            }
        }
    }

    public void launchBlockActivity(String packageName) {
        Intent intent = new Intent(this.context, AppBlockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The block screen gets the app label, not the package name, under the "application"
        // extra.
        intent.putExtra("application", this.appStateHelper.getAppLabel(packageName));
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged so onDestroy still reaches super.onDestroy.
        if (this.screenReceiver != null) {
            try {
                unregisterReceiver(this.screenReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.warn("AppBlockService", "IllegalArgumentException: " + e.getMessage());
            }
        }
        super.onDestroy();
    }
}
