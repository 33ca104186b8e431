package com.lannomex.android.bormdm.app.management.app.install;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

/**
 * Guards a silent self-update: it goes ahead only for a version newer than the running one, and
 * only once per push message and version, so an update cannot start itself again and again.
 */
public class AppInstallVerifier {

    private static final String TAG = "AppInstallVerifier";

    private final Context context;
    private final PrefManager prefs;

    public AppInstallVerifier(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    public boolean verify(String messageId, Integer versionCode) {
        if (versionCode != null) {
            int currentVersion = new AndroidHelper(context).getApplicationVersionCode(context, context.getPackageName());
            if (versionCode <= currentVersion) {
                AppLogger.info(TAG, "Self update skipped, version " + versionCode + " <= " + currentVersion);
                return false;
            }
        }
        String updateKey = messageId + "/" + versionCode;
        if (updateKey.equals(prefs.getMdmUpdateVersion())) {
            AppLogger.info(TAG, "Self update already started for " + updateKey);
            return false;
        }
        prefs.setMdmUpdateVersion(updateKey);
        return true;
    }
}
