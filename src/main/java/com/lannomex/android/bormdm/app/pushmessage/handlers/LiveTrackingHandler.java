/*
 * Starts, updates or stops LiveTrackingService from a push command. run validates type, duration
 * and sendPeriod in that order and reports the first problem as an error result. On success it
 * replies before sending any service intent, so problems while starting the service are not
 * reported back.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.livetracking.LiveTrackingParams;
import com.lannomex.android.bormdm.app.livetracking.LiveTrackingService;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class LiveTrackingHandler extends PushMessageHandler {

    private static final String TAG = "LiveTrackingHandler";
    private static final String TYPE_START = "start";
    private static final String TYPE_STOP = "stop";

    public LiveTrackingHandler(Context context, PushMessage pushMessage){
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            JSONObject result = ResultJsonHelper.failureNullData();
            sendResult(result);
            return;
        }
        // optString yields an empty string when "type" is missing, which the check below rejects.
        String type = data.optString("type");
        // optInt falls back to the default when the key is missing or not a number: 5 for duration
        // and 8000 for sendPeriod.
        int timeout = data.optInt("duration", 5);
        int period = data.optInt("sendPeriod", 8000);

        // Accepted only when it is exactly "start" or "stop".
        if (!(TYPE_START.equals(type) || TYPE_STOP.equals(type))) {
            sendResult(ResultJsonHelper.errorResult("Cannot find valid type"));
            return;
        }

        // Zero or negative durations are rejected; for example, "duration":0 returns "Timeout
        // should be greater than zero: 0".
        if (timeout <= 0) {
            sendResult(ResultJsonHelper.errorResult("Timeout should be greater than zero: " + timeout));
            return;
        }

        // The bound is strict, so sendPeriod 1000 is rejected and 1001 passes; the message treats
        // 1000 as one second.
        if (period <= 1000) {
            sendResult(ResultJsonHelper.errorResult("Send period should be greater than 1 seconds: " + period));
            return;
        }


        // Duration and period are validated even for "stop", although the stop intent does not
        // carry them.
        boolean start = TYPE_START.equals(type);

        final LiveTrackingParams params = new LiveTrackingParams(timeout, period);

        sendResult(ResultJsonHelper.buildResult(true));
        if (start) {
            AndroidHelper androidHelper = new AndroidHelper(context);
            String action = "com.lannomex.android.bormdm.app.START_LIVE_TRACKING";
            // A running service gets the UPDATE action instead of START, so it receives the new
            // params without being started again.
            if (androidHelper.isServiceRunning(LiveTrackingService.class)) {
                action = "com.lannomex.android.bormdm.app.UPDATE_LIVE_TRACKING";
            }
            Intent liveTrackingServiceIntent = new Intent(context, LiveTrackingService.class);

            liveTrackingServiceIntent.setAction(action);
            liveTrackingServiceIntent.putExtra(
                    "com.lannomex.android.bormdm.app.live_tracking_service_params",
                    params);

            context.startService(liveTrackingServiceIntent);
        } else {
            // The stop intent carries no params, only the action.
            Intent liveTrackingServiceIntent = new Intent(context, LiveTrackingService.class);
            liveTrackingServiceIntent.setAction("com.lannomex.android.bormdm.app.STOP_LIVE_TRACKING");
            context.startService(liveTrackingServiceIntent);
        }
    }

}
