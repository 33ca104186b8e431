package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceAdminHelper;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

/**
 * Factory-resets the device, with the SD card too when the data says "wipeSdCard": true. Success
 * is reported before the wipe, since nothing can be sent afterwards.
 */
public class WipeDeviceHandler extends PushMessageHandler {

    private static final String TAG = "WipeDeviceHandler";

    public WipeDeviceHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        DeviceAdminHelper adminHelper = new DeviceAdminHelper(context);
        if (!adminHelper.isAdminActive()) {
            sendResult(ResultJsonHelper.errorResult("Device admin is not active"));
            return;
        }

        JSONObject data = pushMessage.getData();
        boolean wipeSdCard = data != null && data.optBoolean("wipeSdCard");

        sendResult(ResultJsonHelper.buildResult(true));
        if (!adminHelper.wipeDevice(wipeSdCard)) {
            AppLogger.error(TAG, "Cannot wipe device");
        }
    }
}
