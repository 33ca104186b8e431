/*
 * Keeps one chosen package in front of the user: a CheckRunnable posted on a main-thread Handler
 * reads the top package names, builds a launch intent for the locked package (or for
 * LockedOutDeviceActivity when the device is locked out) and passes both to handleTopTasks, which
 * relaunches the intent when another package is on top. The locked package and password flag are
 * static and set by callers before checks run. Checks are scheduled through AppUtils from
 * onStartCommand when the screen is interactive and from a screen receiver registered in onCreate,
 * and are cancelled on screen off and in onDestroy.
 */
package com.lannomex.android.bormdm.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;

public class SingleAppService extends Service {

    private AndroidHelper taskHelper;
    private PackageManager packageManager;
    private SingleAppManager serviceController;
    private PrefManager settings;
    private Context context;

    /**
     * Makes handleTopTasks call refreshSingleApp only for its first non-null top package in this
     * instance.
     */
    private boolean serviceInitialized = false;
    /**
     * Set after a launch so the next check that still sees another package on top does not launch
     * again; cleared when a check falls to the final branch.
     */
    private boolean launchPending = false;
    /**
     * Set once the lock screen has been shown over the locked package and never cleared here, so
     * that launch happens at most once per instance.
     */
    private boolean lockedAppLaunched = false;

    private static String lockedPackage;
    private static boolean hasPassword;
    private ScreenReceiver screenReceiver;
    /**
     * Bound to the main looper, so CheckRunnable runs on the main thread; static so the static
     * scheduleCheck and cancelCheck can reach it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each onCreate; scheduleCheck and cancelCheck act on whichever runnable was
     * stored last.
     */
    private static CheckRunnable checkRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        if (taskHelper == null) {
            taskHelper = new AndroidHelper(this);
        }

        if (serviceController == null) {
            serviceController = new SingleAppManager(this);
        }

        if (packageManager == null) {
            packageManager = getPackageManager();
        }

        if (settings == null) {
            settings = new PrefManager(this);
        }

        checkRunnable = new CheckRunnable();

        registerScreenReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive exists from API 20; older versions fall back to isScreenOn. Checks start
        // only with the screen on, as the screen receiver starts them later on ACTION_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (powerManager.isInteractive()) {
                AppUtils.scheduleSingleAppCheck(this.context);
            }
        } else {
            // Deprecated.
            if (powerManager.isScreenOn()) {
                AppUtils.scheduleSingleAppCheck(this.context);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again.
        return START_STICKY;
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at run time, so it is
        // registered here.
        registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static void setLockedPackage(String packageName) {
        lockedPackage = packageName;
    }

    public static void setHasPassword(boolean hasPw) {
        hasPassword = hasPw;
    }

    public static String getLockedPackage() {
        return lockedPackage;
    }

    /**
     * duration is the delay in milliseconds before the runnable runs.
     */
    public static void scheduleCheck(long duration) {
        mainHandler.postDelayed(checkRunnable, duration);
    }

    public static void cancelCheck() {
        mainHandler.removeCallbacks(checkRunnable);
    }

    /**
     * For each non-null name one of three branches runs, and launchPending carries across entries
     * and calls. Example: with lockedPackage "a" and top ["b"], the first call launches and sets
     * launchPending; if the next check still sees "b", the else-if is skipped and launchPending is
     * cleared, so the call after that launches again.
     */
    public void handleTopTasks(String[] packageNamesTop, Intent launchIntent) {
        if (packageNamesTop == null) {
            // A null array is only logged; nothing launches and the caller still reschedules.
            AppLogger.wtf("SingleAppService", "Can't get top task.");
        }
        else {
            for (String packageNameTop : packageNamesTop) {
                // Skip null entries
                if (packageNameTop != null) {
                    if (!serviceInitialized) {
                        serviceController.refreshSingleApp();
                        serviceInitialized = true;
                    }

                    // Fires only while the locked package itself is on top; lockedAppLaunched
                    // keeps it from firing again.
                    if (settings.isLockedOutDevice() && packageNameTop.equals(lockedPackage)
                            && !lockedAppLaunched
                            && !launchPending) {
                        // Locked out device case. Show the lock screen once over the locked application.
                        launchIntent(launchIntent);
                        lockedAppLaunched = true;
                        launchPending = true;
                    }
                    // Another application is on top. Bring the locked application back to front.
                    else if (!packageNameTop.equals(lockedPackage) && !launchPending) {
                        launchIntent(launchIntent);
                        launchPending = true;
                    } else {
                        // Reached when the locked package is on top with no lock screen to show,
                        // or when a launch is already pending; clearing lets the next check
                        // launch.
                        launchPending = false;
                    }
                }
            }
        }
    }

    public void launchIntent(Intent launchIntent) {
        if (settings.isLockedOutDevice()) {
            // NEW_TASK is needed to start an activity from a Service context; SINGLE_TOP reuses
            // LockedOutDeviceActivity if it is already on top. setFlags replaces any flags the
            // intent already had.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        startActivity(launchIntent);
    }

    /**
     * The PackageManager launch intent is null when the package has no launcher activity or is not
     * installed; CheckRunnable treats null as the package being absent.
     */
    private Intent createLaunchIntent(String packageName, boolean hasPw) {
        if (settings.isLockedOutDevice()) {
            Intent unlockScreenIntent = new Intent(this, LockedOutDeviceActivity.class);
            unlockScreenIntent.putExtra("hasPassword", hasPw);
            return unlockScreenIntent;
        }

        return packageManager.getLaunchIntentForPackage(packageName);
    }

    @Override
    public void onDestroy() {
        // Removing pending runnables first keeps a check from running after the service is
        // destroyed.
        cancelCheck();
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException e) {
                AppLogger.warn("SingleAppService", "IllegalArgumentException: " + e.getMessage());
            }

        }
        super.onDestroy();
    }


    final private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AppLogger.debug("SingleAppService", "Screen ON");

                AppUtils.scheduleSingleAppCheck(SingleAppService.this.context);

            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AppLogger.debug("SingleAppService", "Screen OFF");

                // Stopping checks on screen off means none run until the next screen on
                // reschedules them.
                AppUtils.cancelSingleAppCheck();
            }
        }

    }

    public class CheckRunnable implements Runnable {

        @Override
        public void run() {
            String[] packageNamesTop = taskHelper.getTopPackageNames();
            // A new intent is built on every check, so changes to lockedPackage, hasPassword or
            // the locked-out setting take effect at the next check.
            Intent launchIntent = createLaunchIntent(lockedPackage, hasPassword);

            if (launchIntent != null) {
                handleTopTasks(packageNamesTop, launchIntent);
                // Each check schedules the next, forming a loop that ends on screen off, in
                // onDestroy or in the branch below.
                AppUtils.scheduleSingleAppCheck(SingleAppService.this.context);
            } else {
                AppLogger.debug("SingleAppService", lockedPackage + " is not exist on this device.");
                // With no launch intent the loop is not rescheduled and single-app mode is turned
                // off through SingleAppManager.
                serviceController.disableSingleApp();
            }
        }
    }
}
