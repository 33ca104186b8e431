package com.lannomex.android.bormdm.app.policy;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;

import java.util.TimeZone;

/**
 * Sets the device time zone from the time_zone policy feature. A device owner uses
 * DevicePolicyManager (API 30+); otherwise AlarmManager is tried, which needs a system permission.
 */
public class TimeZoneManager {

    private static final String TAG = "TimeZoneManager";
    private final Context context;

    public TimeZoneManager(Context context) {
        this.context = context;
    }

    /**
     * A null or empty id, or the id already in use, changes nothing.
     */
    public void setTimeZone(String timeZoneId) {
        if (TextUtils.isEmpty(timeZoneId) || timeZoneId.equals(TimeZone.getDefault().getID())) {
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && dpm != null && dpm.isDeviceOwnerApp(context.getPackageName())) {
                dpm.setTimeZone(MdmDeviceAdmin.getComponentName(context), timeZoneId);
            } else {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setTimeZone(timeZoneId);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            AppLogger.error(TAG, "Cannot set time zone " + timeZoneId, e);
        }
    }
}
