/*
 * Handles an app uninstall push message. It reads the package, name and image URL, checks whether
 * the package is still installed, and saves an AppInfo record in AppInfoStore. If the app is
 * already gone, success is reported. Otherwise "transmitted" is reported and the app is either
 * uninstalled silently or a notification is shown. Collaborators can be replaced through the
 * setters before run.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppInfoStore;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.app.AppPushResultSender;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import de.iotiq.android.gbs.R;

import org.json.JSONObject;

public class AppUninstallHandler extends PushMessageHandler {

    private static final String TAG = "AppUninstallHandler";

    private AppManager appManager;
    private AppInfoStore appInfoManager;
    private AppPushResultSender appPushResultSender;

    public AppUninstallHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);

        appManager = ManagementFactory.getInstance().getAppManager(context);
        appInfoManager = new AppInfoStore(context);
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    public void setAppInfoManager(AppInfoStore appInfoManager) {
        this.appInfoManager = appInfoManager;
    }

    public void setAppPushResultSender(AppPushResultSender appPushResultSender) {
        this.appPushResultSender = appPushResultSender;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        // isNull catches both a missing key and JSON null, so the package read below is present.
        if (data.isNull("package")) {
            AppLogger.error(TAG, "cannot find 'package' in data!");
            sendResult(ResultJsonHelper.failureForField("package"));
            return;
        }

        String packageName = data.optString("package");
        String appName = data.optString("app_name");
        String imageUrl = data.optString("image_url");
        // The image URL is normalized the same way as for installs.
        imageUrl = AppInstallHandler.fixUrl(context, imageUrl);
        boolean isSilent = data.optBoolean("silent");

        // Checked without a version, as in the Google Play install path.
        boolean isAppUninstalled = !appManager.isInstalled(packageName, null);
        // webStatus is 2 when the package is already absent and 1 otherwise. The fourth AppInfo
        // argument is 1 here, whereas the install handler passes 0.
        int webStatus = isAppUninstalled ? 2 : 1;

        AppInfo app = new AppInfo(packageName,
                null,
                webStatus,
                1,
                pushMessage.getId(),
                Long.toString(System.currentTimeMillis()),
                true,
                null,
                null,
                false,
                false);

        if (appName == null || appName.equals("")) {
            appName = context.getString(R.string.unknown_text);
        }

        app.setAppName(appName);
        app.setImageUrl(imageUrl);
        appInfoManager.saveAppInfo(app);

        if (appPushResultSender == null) {
            appPushResultSender = new AppPushResultSender(context);
        }

        // Already gone: a success result built from a smaller AppInfo is sent and the message
        // deleted, but no event is posted. The full record was still saved above.
        if (isAppUninstalled) {
            appPushResultSender.sendInstallResult(new AppInfo(packageName,
                    webStatus,
                    1,
                    pushMessage.getId()), true, "success");

            deletePushMessage();
        } else {
            appPushResultSender.sendInstallResult(app, true, "transmitted");

            // A silent uninstall needs both the flag and device support; otherwise a notification
            // is shown for the record's status.
            if (isSilent && appManager.isSupported()) {
                appManager.uninstall(app);
            } else {
                appManager.showNotification(1, app.getStatus());
            }

            deletePushMessage();

            appManager.postEvent(true);
        }
    }
}
