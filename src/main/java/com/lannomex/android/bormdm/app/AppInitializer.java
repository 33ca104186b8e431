package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.os.Build;

/**
 * Runs at each alarm tick before the checks: keeps the agent's services and alarms in place, e.g.
 * after a reboot or after the process was killed.
 */
public class AppInitializer {

    public static void initialize(Context context) {
        AndroidHelper appState = new AndroidHelper(context);
        if (!appState.isActive()) {
            return;
        }
        appState.ensureAlwaysRunningService(false);
        if (!AppUtils.isCheckAlarmSet(context)) {
            AppUtils.restartAlarmScheduler(context);
        }
        // The doze alarm fires once; it is set again for the next period.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && new PrefManager(context).isLogSendDozeMode()) {
            AppUtils.handleDozeMode(context);
        }
    }
}
