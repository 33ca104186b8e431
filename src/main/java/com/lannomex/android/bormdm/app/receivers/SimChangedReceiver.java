package com.lannomex.android.bormdm.app.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.account.DeviceAccount;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Watches the inserted SIM card. A new serial is written to the event log; a serial outside the
 * work SIM list sent by the server (pref work_sim_serials) is reported as a "simChange" violation
 * once per serial.
 */
public class SimChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "SimChangedReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!new AndroidHelper(context).isActive()) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Logging and violation reporting may reach the network, so they run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One check at a time: the check-then-set of the last reported SIM holds for a
                    // burst of broadcasts.
                    synchronized (SimChangedReceiver.class) {
                        checkSim(appContext);
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "Unexpected error: " + e.getMessage());
                }
            }
        }).start();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void checkSim(Context context) {
        if (!new DeviceAccount(context).canReadPhoneState()) {
            return;
        }
        String serial;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            serial = telephonyManager.getSimSerialNumber();
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at getSimSerialNumber: " + e.getMessage());
            return;
        }
        if (TextUtils.isEmpty(serial)) {
            serial = "EMPTY";
        }

        PrefManager prefs = new PrefManager(context);
        if (!serial.equals(prefs.getLastSimSerial())) {
            prefs.setLastSimSerial(serial);
            ManagementFactory.getInstance().getLogManager(context).logEvent("sim_changed", serial);
        }

        if ("EMPTY".equals(serial) || isWorkSim(prefs.getWorkSimSerials(), serial)) {
            prefs.setLastSimViolationLast("");
            return;
        }
        // The flag stays false until the report went through, so a failed report is retried on
        // the next broadcast.
        if (!serial.equals(prefs.getLastSimViolationLast()) || !prefs.isLastSimViolationSend()) {
            prefs.setLastSimViolationLast(serial);
            prefs.setLastSimViolationSend(false);
            new PolicyManager(context).notifyViolations("simChange", serial);
            prefs.setLastSimViolationSend(true);
        }
    }

    /**
     * With no work SIM list stored, every SIM is allowed.
     */
    private boolean isWorkSim(String workSimSerials, String serial) {
        if (TextUtils.isEmpty(workSimSerials)) {
            return true;
        }
        try {
            JSONArray serials = new JSONArray(workSimSerials);
            if (serials.length() == 0) {
                return true;
            }
            for (int i = 0; i < serials.length(); i++) {
                if (serial.equals(serials.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "Cannot parse work SIM serials", e);
            return true;
        }
        return false;
    }
}
