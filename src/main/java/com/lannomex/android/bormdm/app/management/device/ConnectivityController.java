package com.lannomex.android.bormdm.app.management.device;

import android.os.Environment;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * External storage (SD card) state of the sd_card policy on a system app. The policy value is
 * kept statically, so ExternalStorageReceiver can check each newly mounted medium against it.
 * Not the same class as management.connectivity.ConnectivityController.
 */
public class ConnectivityController {

    private static final String TAG = "ExternalStorageControl";

    private static volatile boolean storageAllowed = true;
    private static volatile boolean blocked;

    public static void applyState(boolean allowed) {
        storageAllowed = allowed;
    }

    public static boolean isStorageAllowed() {
        return storageAllowed;
    }

    public void enable() {
        if (blocked) {
            AppLogger.info(TAG, "External storage allowed again");
        }
        blocked = false;
    }

    /**
     * Starts blocking; a medium that is already mounted is reported, new ones are handled by
     * ExternalStorageReceiver.
     */
    public void disable() {
        if (!blocked && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            AppLogger.warn(TAG, "External storage is mounted while not allowed by policy");
        }
        blocked = true;
    }
}
