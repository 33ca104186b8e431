/*
 * Leaves kiosk mode on a server command and reports success. The device manager comes from the
 * factory unless it is replaced through the setter before run().
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

public class UnlockDeviceHandler extends PushMessageHandler {

    private static final String TAG = "UnlockDeviceHandler";

    private DeviceSettingsManager deviceManager;

    public UnlockDeviceHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
    }

    public void setDeviceManager(DeviceSettingsManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void run() {
        // Success is sent unconditionally once the unlock call returns; if that call throws, no
        // result is sent.
        deviceManager.unlockDeviceKiosk();
        sendResult(ResultJsonHelper.buildResult(true));
    }
}
