/*
 * Runs the app-update reminder. setUpdateState stores the minimum version, the check interval in
 * minutes, the download URL and the reminder type in PrefManager, and checkUpdateDue later reads
 * them back. A reminder fires only when the interval has passed since the last check and the
 * installed version code is below the stored minimum. It then shows either a notification or an
 * alert activity, which opens the update URL or the store page.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.DummyAlertDialogActivity;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;

import de.iotiq.android.gbs.R;

import java.util.Date;

public class AppPolicyManager {
    protected final Context context;
    protected final DeviceStateReporter logManager;
    protected final PrefManager appHelper;
    /**
     * Both this and logManager come from ManagementFactory. logManager supplies the installed
     * version code used in isUpdateRequired, and appManager is exposed to subclasses.
     */
    protected final AppManager appManager;

    public AppPolicyManager(Context context) {
        super();
        this.context = context;
        appHelper = new PrefManager(context);
        appManager = ManagementFactory.getInstance().getAppManager(context);
        logManager = ManagementFactory.getInstance().getLogManager(context);
    }

    public void setUpdateState(int minVersion, int interval, String packageUrl, int type) {
        appHelper.setUpdateAlarmVersion(minVersion);
        appHelper.setUpdateAlarmPeriod(interval);
        appHelper.setUpdateAlarmUrl(packageUrl);
        // 10 shows a notification, 20 opens the alert dialog activity
        if (type == 10 ||
                type == 20) {
            appHelper.setUpdateAlarmType(type);
        } else {
            // Any other type value falls back to 10, so a type stored through this method is
            // always 10 or 20.
            appHelper.setUpdateAlarmType(10);
        }
    }

    public boolean checkUpdateDue() {
        // isAlarmDue runs first and records the check time whenever it is due, even if no update
        // turns out to be required. isUpdateRequired is only evaluated when the alarm is due.
        if (isAlarmDue(new Date().getTime()) && isUpdateRequired()) {
            notifyUpdate();
            return true;
        }
        return false;
    }

    public void notifyUpdate() {
        String url = appHelper.getUpdateAlarmUrl();
        int type = appHelper.getUpdateAlarmType();
        if (type == 10) {
            showNotification(url);
        } else if (type == 20) {
            startDummyActivity(url);
        }
    }

    public boolean isAlarmDue(long now) {
        int interval = appHelper.getUpdateAlarmPeriod();
        long lm = appHelper.getLastAlertNewVersionCheckTime();
        // A stored time of 0 means no check has happened yet. The current time is recorded, and
        // this first call never reports due.
        if (lm == 0) {
            appHelper.setLastAlertNewVersionCheckTime(now);
            return false;
        } else if (lm + interval * 60L * 1000L < now) {
            appHelper.setLastAlertNewVersionCheckTime(now);
            return true;
        }
        return false;
    }

    protected boolean isUpdateRequired() {
        return logManager.getAppVersionCode() < appHelper.getUpdateAlarmVersion();
    }

    public void showNotification(String url) {
        Intent updateIntent = buildUpdateIntent(url);
        NotificationHelper acrossAppsNotification =
                new NotificationHelper(context, (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every reminder passes the same id, 66, to NotificationHelper.
        acrossAppsNotification.showIntentNotification(updateIntent, 66,
                R.string.update_alarm_title,
                R.string.update_alarm_notification_message,
                android.R.drawable.ic_dialog_info);
    }

    public void showUpdateDialog(String url) {
        final Intent updateIntent = buildUpdateIntent(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.update_alarm_title))
                .setMessage(context.getString(R.string.update_alarm_alert_message))
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.yes_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                context.startActivity(updateIntent);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog dialog = builder.create();
        // A finishing Activity cannot host the dialog, so the dialog is skipped in that case; any
        // other context shows it directly.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        } else {
            dialog.show();
        }
    }

    public void startDummyActivity(String url) {
        Intent intent = new Intent(context,
                DummyAlertDialogActivity.class);
        // NEW_TASK is needed to start an activity from a non-Activity context such as a service or
        // receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", 0);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private Intent buildUpdateIntent(String url) {
        Intent intent;
        // An empty URL points to this app's own store page through a market: URI. Any other value
        // is opened as given, with CLEAR_TOP added.
        if ("".equals(url)) {
            final String packageName = context.getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }
}
