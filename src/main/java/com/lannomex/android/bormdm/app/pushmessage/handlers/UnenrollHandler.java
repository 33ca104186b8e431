/*
 * Removes this device from management on a server command. Success is reported before any work
 * starts, so the result reflects receipt of the command, not its outcome. In a managed work
 * profile the only step is a wipe through the admin helper. Otherwise it uninstalls flagged apps,
 * resets and wipes agent data, makes the admin removable and removes it, then replaces the current
 * notification with an unenroll notice. Collaborators are built in the constructor and can be
 * replaced through the setters before run().
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.DeviceAdminHelper;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppInfoStore;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.util.List;

public class UnenrollHandler extends PushMessageHandler {
    private static final String TAG = "UnenrollHandler";

    private DeviceAdminHelper deviceRegistrationController;
    private AndroidHelper androidHelper;
    private DeviceSettingsManager deviceManager;
    private AppInfoStore appInfoManager;
    private AppManager appManager;

    public UnenrollHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        androidHelper = new AndroidHelper(context);
        deviceRegistrationController = new DeviceAdminHelper(context);
        deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        appInfoManager = new AppInfoStore(context);
        appManager = ManagementFactory.getInstance().getAppManager(context);
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }

    public void setDeviceRegistrationController(DeviceAdminHelper deviceRegistrationController) {
        this.deviceRegistrationController = deviceRegistrationController;
    }

    public void setDeviceManager(DeviceSettingsManager deviceManager) {
        this.deviceManager = deviceManager;
    }


    public void setAppInfoManager(AppInfoStore appInfoManager) {
        this.appInfoManager = appInfoManager;
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void run() {
        AppLogger.debug(TAG, "run: start unroll process.");
        sendResult(ResultJsonHelper.buildResult(true));

        // managed (work) profile
        if (AppUtils.isManagedProfile(context)) {
            deviceRegistrationController.wipeDevice(false);
            // not a managed profile: plain unregister
        } else {
            // App removal runs before the agent state is reset and its data wiped, so the app info
            // store is read before those steps.
            removeMdmApps();

            androidHelper.resetAgentState(false, true, true);
            androidHelper.wipeAgentData();

            // The admin is made removable before removeAdmin is called; where the flag is
            // unsupported the exception is swallowed and removal is still attempted.
            enableAdminRemovable();
            deviceRegistrationController.removeAdmin();
            androidHelper.cancelNotification();
            androidHelper.showUnenrollNotification();
        }
    }

    /**
     * Does nothing when the app manager reports itself unsupported. Otherwise it uninstalls only
     * the apps whose stored info carries the remove-on-removal flag and leaves the rest installed;
     * an empty store uninstalls nothing.
     */
    private void removeMdmApps() {
        if (appManager.isSupported()) {
            List<AppInfo> appInfos = appInfoManager.getAllAppInfos();

            for (AppInfo appInfo : appInfos) {
                if (appInfo.isRemoveAppOnMDMRemoval()) {
                    appManager.uninstall(appInfo);
                }
            }
        }
    }

    private void enableAdminRemovable() {
        try {
            deviceManager.setAdminRemovable(true);
        } catch (NotSupportedException e) {
            // ignored: not supported on this device
        }
    }
}
