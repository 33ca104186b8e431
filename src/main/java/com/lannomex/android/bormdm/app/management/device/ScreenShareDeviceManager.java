/*
 * Replaces DeviceFeatureManager's activity-and-service screen sharing flow with
 * ScreenshotListenService, which is started with the params when enabling and stopped when
 * disabling; other features are inherited.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenshotListenService;

public class ScreenShareDeviceManager extends DeviceFeatureManager {
    public ScreenShareDeviceManager(Context context) {
        super(context);
    }

    @Override
    public void setScreenSharing(boolean enable, QuickSupportParams params) throws NotSupportedException {
        if (enable) {
            ScreenshotListenService.start(context, params);
        } else {
            ScreenshotListenService.stop(context);
        }
    }
}
