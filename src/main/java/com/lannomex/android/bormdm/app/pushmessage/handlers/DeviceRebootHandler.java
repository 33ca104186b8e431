/*
 * Handles a reboot command. run immediately sends a "success" response with "Rebooting...", and a
 * separate thread sleeps REBOOT_WAIT_TIME before calling rebootDevice. If rebootDevice throws
 * NotSupportedException, the thread sends an error result, which arrives after the earlier success
 * result. The DeviceSettingsManager is fetched from ManagementFactory in the constructor;
 * setDeviceManager can swap it before run.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceRebootHandler is the handler that implements the behaviour of the command
 * that tries to perform a Device reboot.
 */
public class DeviceRebootHandler extends PushMessageHandler {

    /**
     * Delay in milliseconds between starting the thread and calling rebootDevice; run's sendResult
     * does not wait for it.
     */
    public static final int REBOOT_WAIT_TIME = 1000;

    private DeviceSettingsManager deviceManager;

    private static final String TAG = "DeviceRebootHandler";

    public DeviceRebootHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
    }

    public void setDeviceManager(final DeviceSettingsManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void run() {
        // A success reply here confirms only that the reboot was scheduled, not that it happened.
        JSONObject result = reboot();
        sendResult(result);
    }

    private JSONObject reboot() {
        final JSONObject response = new JSONObject();

        try {
            response.put("status", "success");
            response.put("data", "Rebooting...");
        } catch (JSONException e) {
            // If a put fails it is only logged, and the partially filled response is still
            // returned.
            AppLogger.wtf(TAG, "JSONException", e);
        }

        // The thread is started and not joined, so reboot returns at once.
        new Thread(new Runnable() {
            public void run() {
                AppUtils.sleepMillis(REBOOT_WAIT_TIME);
                try {
                    deviceManager.rebootDevice();
                } catch (NotSupportedException e) {
                    AppLogger.debugOnly(TAG, "reboot is not supported for this device");
                    JSONObject result = ResultJsonHelper.errorResult("Reboot is not supported for this device!");
                    // This second result comes from the background thread after the success
                    // already sent by run.
                    sendResult(result);
                }
            }
        }).start();

        return response;
    }
}
