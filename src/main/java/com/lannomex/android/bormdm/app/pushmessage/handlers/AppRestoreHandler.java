/*
 * Starts an app restore from a push message. run reads the backup link, package name and creation
 * time, converts the time to epoch milliseconds, and hands an AppRestoreInfo with the message id
 * to AppBackupManager. Once the restore job is handed over, the push message is deleted, even when
 * restore is not supported. A JSON error sends an error result and leaves the message in place.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.backup.AppBackupManager;
import com.lannomex.android.bormdm.app.management.app.backup.AppRestoreInfo;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRestoreHandler extends PushMessageHandler {

    private static final String TAG = "AppRestoreHandler";

    private AppBackupManager appBackupManager;

    public AppRestoreHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        appBackupManager = ManagementFactory.getInstance().getAppBackupManager(context);
    }

    public void setAppBackupManager(AppBackupManager appBackupManager) {
        this.appBackupManager = appBackupManager;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.warn(TAG, "data is null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        try {
            // A missing backupDetails, link, packageName or createdAt throws JSONException here. A
            // malformed date does not, because getDate handles its own parse errors.
            JSONObject backupDetails = data.getJSONObject("backupDetails");
            createRestoreJob(data.getString("link"),
                    backupDetails.getString("packageName"),
                    getDate(backupDetails.getString("createdAt")));

        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException", e);
            sendResult(ResultJsonHelper.errorResult(e.getMessage()));
        }
    }

    /**
     * A NotSupportedException is only logged for debugging and no result is sent. The message is
     * deleted in either case.
     */
    private void createRestoreJob(String backupUrl, String packageName, Long createdAt) {
        AppRestoreInfo appRestoreInfo = new AppRestoreInfo(backupUrl, packageName, createdAt, pushMessage.getId());

        try {
            appBackupManager.restoreApp(appRestoreInfo);
        } catch (NotSupportedException e) {
            AppLogger.debugOnly(TAG, "App restore is not supported!", e);
        }

        deletePushMessage();
    }

    /**
     * Parses the server timestamp as UTC into milliseconds since the epoch. On a ParseException it
     * returns null, which createRestoreJob passes on unchanged as the creation time.
     */
    private Long getDate(String time) {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // 'Z' is matched as a literal character, so the calendar is set to UTC for the time
            // to be read as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setCalendar(cal);

            Date date = format.parse(time);
            // The round trip through the UTC calendar keeps the same millisecond value that parse
            // produced.
            cal.setTime(date);
            return cal.getTime().getTime();

        } catch (ParseException e) {
            AppLogger.error(TAG, "Cannot parse date: " + time, e);
            return null;
        }
    }
}
