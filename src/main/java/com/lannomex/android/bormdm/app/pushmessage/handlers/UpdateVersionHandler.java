package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppPolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

/**
 * A new version of this app is out. Stores the update request (minimum version code, reminder
 * interval in minutes, package URL, reminder type 10 = notification, 20 = dialog) for the periodic
 * update check and, when the installed version is older, notifies at once. On Samsung devices the
 * notify step downloads and installs the update itself.
 */
public class UpdateVersionHandler extends PushMessageHandler {

    private static final String TAG = "UpdateVersionHandler";

    public UpdateVersionHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        String url = data.optString(SelfUpdateHandler.URL_JSON);
        if (url.isEmpty()) {
            sendResult(ResultJsonHelper.failureForField(SelfUpdateHandler.URL_JSON));
            return;
        }
        int versionCode = data.optInt("versionCode");
        int interval = data.optInt("interval", 60);
        int type = data.optInt("type", 10);

        AppPolicyManager updateManager = ManagementFactory.getInstance().getUpdateReminderManager(context);
        updateManager.setUpdateState(versionCode, interval, new AndroidHelper(context).resolveUrl(url), type);

        if (ManagementFactory.getInstance().getLogManager(context).getAppVersionCode() < versionCode) {
            updateManager.notifyUpdate();
            sendResult(ResultJsonHelper.buildResult(true));
        } else {
            sendResult(ResultJsonHelper.successResult("Already up to date"));
        }
    }
}
