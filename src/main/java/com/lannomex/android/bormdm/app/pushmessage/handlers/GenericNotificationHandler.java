/*
 * Passes the push message data to GenericNotificationManager.handleGenericNotification and reports
 * its boolean outcome; null data is rejected with failureNullData.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.notification.GenericNotificationManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class GenericNotificationHandler extends PushMessageHandler {

    private GenericNotificationManager genericNotificationManager;

    private static final String TAG = "GenNotificationHandler";

    public GenericNotificationHandler(final Context context, PushMessage pushMessage){
        super(context, pushMessage);
        // A new manager is built per handler; setGenericNotificationManager can replace it before
        // run.
        genericNotificationManager = new GenericNotificationManager(context);
    }

    public void setGenericNotificationManager(final GenericNotificationManager genericNotificationManager) {
        this.genericNotificationManager = genericNotificationManager;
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
        // The manager's boolean is the only outcome, so false is sent as a normal failure result.
        boolean result = genericNotificationManager.handleGenericNotification(data);

        sendResult(ResultJsonHelper.buildResult(result));
    }
}
