package com.lannomex.android.bormdm.app.management.networkusage;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.telephony.TelephonyInfo;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samples cumulative byte counters and stores per-day usage as differences between successive
 * readings.
 */
public class NetworkDataManager {

    private final Context context;
    private final DataUsageManager usageDb;
    private final PrefManager preferences;
    private TelephonyInfo telephonyInfo;
    private DeviceSettingsManager deviceInfo;

    public NetworkDataManager(Context context) {
        this.context = context;
        this.usageDb = new DataUsageManager(context);
        this.preferences = new PrefManager(context);
    }

    // Collects the current network usage and stores it
    public void collectUsage() {
        // Invalid readings are dropped before anything is stored, including before the first
        // baseline.
        NetworkUsage current = readCurrentUsage();

        if (!isValidUsage(current)) {
            return;
        }

        // First run - clear the db and write a base record
        if (usageDb.getLastUsage() == null) {
            usageDb.clearAll();
            saveInitialUsage(current);
            return;
        }

        // A reboot resets the usage counters
        boolean rebooted = handleReboot(current);

        // Compares day starts (local midnight), not hours, so this branch runs once per new day.
        if (!isSameHour()) {
            // New day - clear old data and start fresh
            usageDb.clearPreviousHour();
            saveCurrentDelta(current, rebooted);
        } else {
            // Same day - update the running total
            updateExistingUsage(current, rebooted);
        }

        // on reboot the reading was already saved
        if (!rebooted) {
            // The current reading becomes the base for the next delta. On reboot it was written in
            // handleReboot.
            persistUsage(current);
        }
    }

    // check for negative values or zero mobile usage
    private boolean isValidUsage(NetworkUsage usage) {
        if (usage == null) {
            return false;
        }
        if (usage.getWifiSent() < 0 || usage.getWifiReceived() < 0
                || usage.getMobileSent() < 0 || usage.getMobileReceived() < 0) {
            AppLogger.error("NetworkDataManager", "Negative value detected, so pass for this time");
            return false;
        }
        if (usage.getMobileSent() == 0 && usage.getMobileReceived() == 0) {
            AppLogger.error("NetworkDataManager", "Mobile data usage is zero, so pass for this time");
            return false;
        }
        return true;
    }

    // Detects a reboot: the elapsed realtime is lower than the last saved one
    private boolean handleReboot(NetworkUsage current) {
        long currentBootTime = SystemClock.elapsedRealtime();
        long lastBootTime = this.preferences.getElapsedRealTime();
        this.preferences.setElapsedRealTime(currentBootTime);
        if (lastBootTime > currentBootTime) {
            persistUsage(current);
            return true;
        }
        return false;
    }

    // First run only - saves our baseline record
    private void saveInitialUsage(NetworkUsage usage) {
        // The baseline is tagged "base", while daily records use "current".
        usage.setNetworkName(" ");
        usage.setHourStart(getHourStartMillis());
        usage.setPeriod("base");
        usage.setSource("total_network_data");
        this.usageDb.insertUsage(usage);
    }

    // Saves current usage reading to the database
    private void persistUsage(NetworkUsage usage) {
        this.usageDb.writeUsage(usage);
    }

    // Reads the current network byte counters
    protected NetworkUsage readCurrentUsage() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceSettingsManager(context);
        }
        NetworkUsage usage = new NetworkUsage();
        usage.setSource("total_network_data");
        usage.setWifiReceived(deviceInfo.getBytesReceivedWifi());
        usage.setWifiSent(deviceInfo.getBytesSentWifi());
        usage.setMobileReceived(deviceInfo.getBytesReceivedNetwork());
        usage.setMobileSent(deviceInfo.getBytesSentNetwork());
        return usage;
    }

    // Calculates delta (current - last) and saves it as a new record for this day
    private void saveCurrentDelta(NetworkUsage current, boolean reboot) {
        String email = this.preferences.getUserName();
        NetworkUsage delta = new NetworkUsage(email);

        delta.setPeriod("current");
        delta.setHourStart(getHourStartMillis());
        delta.setSource("total_network_data");
        NetworkUsage last = this.usageDb.getLastUsage();

        if (reboot) {
            // After reboot, the counters started from zero
            delta.setWifiReceived(current.getWifiReceived());
            delta.setWifiSent(current.getWifiSent());
            // When mobile data is unavailable, mobile bytes go to the telephony fields instead.
            if (isMobileDataUnavailable()) {
                delta.setMobileReceivedTelephony(current.getMobileReceived());
                delta.setMobileSentTelephony(current.getMobileSent());
            } else {
                delta.setMobileReceived(current.getMobileReceived());
                delta.setMobileSent(current.getMobileSent());
            }
        } else if (last != null) {
            // Normal case - delta = current - last
            delta.setWifiReceived(current.getWifiReceived() - last.getWifiReceived());
            delta.setWifiSent(current.getWifiSent() - last.getWifiSent());
            if (isMobileDataUnavailable()) {
                delta.setMobileReceivedTelephony(current.getMobileReceived() - last.getMobileReceived());
                delta.setMobileSentTelephony(current.getMobileSent() - last.getMobileSent());
            } else {
                delta.setMobileReceived(current.getMobileReceived() - last.getMobileReceived());
                delta.setMobileSent(current.getMobileSent() - last.getMobileSent());
            }
        } else {
            return; // no last record and no reboot - can't compute delta, skip
        }

        if (delta.getWifiSent() >= 0 && delta.getWifiReceived() >= 0
                && delta.getMobileSent() >= 0 && delta.getMobileReceived() >= 0) {
            this.usageDb.insertUsage(delta);
        }
    }

    // Finds existing record for this day and adds delta on top of it
    private void updateExistingUsage(NetworkUsage current, boolean reboot) {
        String email = this.preferences.getUserName();
        NetworkUsage record = this.usageDb.findUsage(email);

        if (record == null) {
            saveCurrentDelta(current, reboot);
            return;
        }

        NetworkUsage last = this.usageDb.getLastUsage();
        long wifiR, wifiS, mobileR, mobileS;

        if (reboot) {
            wifiR = current.getWifiReceived();
            wifiS = current.getWifiSent();
            mobileR = current.getMobileReceived();
            mobileS = current.getMobileSent();
        } else if (last != null) {
            wifiR = current.getWifiReceived() - last.getWifiReceived();
            wifiS = current.getWifiSent() - last.getWifiSent();
            mobileR = current.getMobileReceived() - last.getMobileReceived();
            mobileS = current.getMobileSent() - last.getMobileSent();
        } else {
            return; // same issue as saveCurrentDelta - no base to compute from
        }

        // Wi-Fi deltas always go to the Wi-Fi fields. Only mobile deltas switch between normal and
        // telephony fields.
        record.setWifiReceivedDelta(wifiR);
        record.setWifiSentDelta(wifiS);

        if (isMobileDataUnavailable()) {
            record.setMobileReceivedTelephonyDelta(mobileR);
            record.setMobileSentTelephonyDelta(mobileS);
        } else {
            record.setMobileReceivedDelta(mobileR);
            record.setMobileSentDelta(mobileS);
        }

        // The snapshot is logged and the record saved only when the updated record passes
        // validation.
        if (record.getWifiSent() >= 0 && record.getWifiReceived() >= 0
                && record.getMobileSent() >= 0 && record.getMobileReceived() >= 0) {
            logInstantUsage(wifiR, wifiS, mobileR, mobileS);
            this.usageDb.updateUsage(record);
        }
    }

    // Writes an instant usage snapshot to the device logger
    private void logInstantUsage(long wifiR, long wifiS, long mobileR, long mobileS) {
        JSONObject log = new JSONObject();
        try {
            log.put("wifiR", wifiR);
            log.put("wifiS", wifiS);
            log.put("wifiT", wifiR + wifiS);
            log.put("mobileR", mobileR);
            log.put("mobileS", mobileS);
            log.put("mobileT", mobileR + mobileS);
            new DeviceStateReporter(context).log(log);
        } catch (JSONException e) {
            Log.w("NetworkDataManager", "Exception at logInstantNetworkData: " + e.getMessage());
        }
    }

    // Returns the start of the current day as a timestamp (00:00:00)
    private long getHourStartMillis() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(new Date().getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // Checks if we're still in the same day as the last saved record
    private boolean isSameHour() {
        // Equal values mean the last stored record belongs to today.
        long dbHour = this.usageDb.getLastHourStart();
        long current = getHourStartMillis();
        return dbHour == current;
    }

    // Returns true if mobile data is not available - the telephony fields are used then
    private boolean isMobileDataUnavailable() {
        // The telephony helper is created once and reused.
        if (telephonyInfo == null) {
            telephonyInfo = new TelephonyInfo(context);
        }
        return !telephonyInfo.isMobileDataAvailable();
    }
}
