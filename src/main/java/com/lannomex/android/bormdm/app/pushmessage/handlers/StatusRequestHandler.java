/*
 * Answers a server status request by reporting device state entries, and on the same call triggers
 * a time-based log-send check and resumes suspended network downloads. Collaborators may be
 * injected through the setters; any still null when run() starts is created there, so the setters
 * take effect only if called before run(). Gathering the states and sending the result happen on a
 * new background thread. The log check and the download resume continue on the calling thread, so
 * the two paths run concurrently and in no fixed order.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppDownloadManager;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateEntry;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusRequestHandler extends PushMessageHandler {
    private static final String TAG = "StatusRequestHandler";
    private DeviceStateReporter deviceStateReporter;
    private AndroidHelper androidHelper;
    private AppDownloadManager appManagerHelper;

    public StatusRequestHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    public void setDeviceStateReporter(DeviceStateReporter deviceStateReporter) {
        this.deviceStateReporter = deviceStateReporter;
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }

    public void setAppManagerHelper(AppDownloadManager appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    @Override
    public void run() {
        if (deviceStateReporter == null) {
            deviceStateReporter = ManagementFactory.getInstance().getLogManager(context);
        }

        // The thread reads deviceStateReporter, so the field is made non-null above before the
        // thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // send status to server
                ArrayList<DeviceStateEntry> deviceStateList = deviceStateReporter.getDeviceStates(true);
                sendResult(createStatusJson(deviceStateList));
            }
        }).start();

        if (androidHelper == null) {
            androidHelper = new AndroidHelper(context);
        }
        // The current wall-clock time is passed in, so the helper decides from it whether a log
        // send is due.
        androidHelper.checkLogSendTimeBased(context, System.currentTimeMillis());

        if (appManagerHelper == null) {
            appManagerHelper = new AppDownloadManager(new AppManager(context), context);
        }

        // Downloads are resumed only when the manager reports suspended network downloads, so a
        // status request with nothing pending changes nothing here.
        if (appManagerHelper.hasSuspendedNetworkDownloads()) {
            appManagerHelper.resumeDownloads();
        }

    }

    /**
     * Builds {"status":"success","payload":{...}} with one payload key per entry; for example,
     * entries with keys a and b give a payload holding exactly a and b. A later entry with a
     * repeated key replaces the earlier one, and an empty list gives an empty payload object.
     */
    private JSONObject createStatusJson(ArrayList<DeviceStateEntry> deviceStateList) {

        JSONObject statusJson = new JSONObject();
        JSONObject payload = new JSONObject();

        try {

            statusJson.put("status", "success");

            for (DeviceStateEntry deviceStateEntry : deviceStateList) {
                payload.put(deviceStateEntry.getKey(), deviceStateEntry.getValue());
            }

            statusJson.put("payload", payload);

        } catch (JSONException e) {
            AppLogger.wtf(TAG, "JSONException", e);
        }

        return statusJson;
    }
}
