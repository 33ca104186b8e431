/*
 * Adds lock-task handling to AppEnablerApi21. It pins the device to this app, or releases it,
 * through the version-specific app manager's single-app mode and records the state in PrefManager.
 * The flag is written only after setSingleAppMode succeeds; on NotSupportedException the stack
 * trace is printed and the flag stays unchanged.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.ActivityManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class LockTaskAppManager extends AppEnablerApi21 {

    public LockTaskAppManager(Context context) {
        super(context);
    }

    @Override
    public void lockToOwnApp() {
        try {
            ManagementFactory.getInstance().getAppManagerForVersion(context).setSingleAppMode(context.getPackageName(), false, false);
            new PrefManager(context).setLockedToApp(true);
        } catch (NotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAppHidingSupported() {
        PrefManager preferences = new PrefManager(context);
        // True only while lock task is usable, the device is not currently locked, and initial
        // login has not completed.
        return AppUtils.canUseLockTask(context) && !isLockTaskLocked() &&
                !preferences.isInitialLoginCompleted();
    }

    @Override
    public void unlockFromOwnApp() {
        try {
            // A null package clears single-app mode.
            ManagementFactory.getInstance().getAppManagerForVersion(context).setSingleAppMode(null, false, false);
            new PrefManager(context).setLockedToApp(false);
        } catch (NotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isLockTaskLocked() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only full lock-task mode counts; pinned mode gives false.
        return am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
    }
}
