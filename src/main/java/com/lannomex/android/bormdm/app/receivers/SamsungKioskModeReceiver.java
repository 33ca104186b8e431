package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.device.SamsungMdm3KioskDeviceManager;

import java.util.List;

/**
 * Result of enabling Samsung kiosk mode for a kiosk policy. Once the kiosk home is active, the
 * shortcuts of the allowed apps are put on it again.
 */
public class SamsungKioskModeReceiver extends BroadcastReceiver {

    private List<String> allowedApps;

    public SamsungKioskModeReceiver(List<String> allowedApps) {
        this.allowedApps = allowedApps;
    }

    public void setAllowedApps(List<String> allowedApps) {
        this.allowedApps = allowedApps;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Knox KioskMode.EXTRA_KIOSK_RESULT; 0 is KioskMode.ERROR_NONE.
        int result = intent.getIntExtra("edm.intent.extra.kiosk.mode.result", -1);
        if (result != 0) {
            AppLogger.error("SamsungKioskModeReceiver", "Enabling kiosk mode failed: " + result);
            return;
        }
        DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        if (deviceManager instanceof SamsungMdm3KioskDeviceManager) {
            ((SamsungMdm3KioskDeviceManager) deviceManager).refreshAllowedApps(allowedApps);
        }
    }
}
