/*
 * Collects device facts through Android services (the battery sticky broadcast, connectivity,
 * activity and package managers, Build constants) and turns each report or event into a JSON
 * object. newLine stamps that object with type, time and user, and write hands it to LogWriter as
 * one line. Each log method follows the same order: newLine, then put calls that never throw, then
 * write. The last location is the only state shared between instances, and status rows include it
 * once logLocation has stored one. Failures reading packages, the network or JSON values are
 * logged and give fallback values or missing keys instead of exceptions.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device status rows and writes device-state and event lines (one JSON object per
 * line) to the user's event log, which LogSendTask uploads.
 */
public class DeviceStateReporter {

    private static final String TAG = "DeviceStateReporter";

    /**
     * Static, because ManagementFactory builds a new reporter on each call; null after
     * clearLocationLog.
     */
    private static Location lastLocation;

    protected final Context context;
    private String userName;

    public DeviceStateReporter(Context context) {
        this.context = context;
        // Starts from the stored user name; setUserName or setUser change only this instance, and
        // each later line carries the new value.
        this.userName = new PrefManager(context).getUserName();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUser(String user) {
        setUserName(user);
    }

    /**
     * The current status rows. reset is passed on to subclasses that keep collected rows.
     */
    public ArrayList<DeviceStateEntry> getDeviceStates(boolean reset) {
        // Rows are added in a fixed order: battery, network, memory, versions, then location;
        // reset is not read here.
        ArrayList<DeviceStateEntry> states = new ArrayList<>();
        BatteryStatus battery = getBatteryStatus();
        // battery_level is -1 when the battery broadcast or its level or scale extras are missing.
        states.add(new DeviceStateEntry("battery_level", battery.getPercent()));
        states.add(new DeviceStateEntry("battery_charging", battery.isCharging()));

        NetworkInfo network = getActiveNetwork();
        // With no active network, or no permission to read it, these rows become "none" and false.
        states.add(new DeviceStateEntry("network_type", network != null ? network.getTypeName() : "none"));
        states.add(new DeviceStateEntry("network_connected", network != null && network.isConnected()));

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service both memory rows are left out rather than written as zero.
        if (activityManager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            states.add(new DeviceStateEntry("memory_available", memory.availMem));
            // totalMem exists only from API 16, so older devices get memory_available alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                states.add(new DeviceStateEntry("memory_total", memory.totalMem));
            }
        }

        states.add(new DeviceStateEntry("app_version", getVersionName()));
        states.add(new DeviceStateEntry("app_version_code", getAppVersionCode()));
        states.add(new DeviceStateEntry("os_version", Build.VERSION.RELEASE));
        states.add(new DeviceStateEntry("sdk_version", Build.VERSION.SDK_INT));

        // Reads the static field once, so the null check and the three reads use the same object
        // even if logLocation or clearLocationLog runs in between.
        Location location = lastLocation;
        if (location != null) {
            states.add(new DeviceStateEntry("latitude", location.getLatitude()));
            states.add(new DeviceStateEntry("longitude", location.getLongitude()));
            states.add(new DeviceStateEntry("location_time", location.getTime()));
        }
        return states;
    }

    /**
     * Writes the current status rows as one "device_state" line.
     */
    public void reportDeviceState() {
        writeStates("device_state");
    }

    public void logInitialState() {
        writeStates("initial_state");
    }

    public void logInitialInfo() {
        JSONObject line = newLine("initial_info");
        put(line, "info", getDeviceInfo());
        write(line);
    }

    public void report() {
        report(false);
    }

    /**
     * Writes the installed-apps inventory as one "apps_installed" line; system apps are listed
     * only when allApps is true.
     */
    public void report(boolean allApps) {
        PackageManager packageManager = context.getPackageManager();
        JSONArray apps = new JSONArray();
        // Flag 0 asks only for basic package data; the list covers every installed package and is
        // filtered below.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // A package with no applicationInfo counts as non-system and is always listed.
            boolean system = appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (system && !allApps) {
                continue;
            }
            JSONObject app = buildAppPayload(packageManager, packageInfo);
            // buildAppPayload returns null on a JSON error, and such apps are dropped from the
            // array instead of failing the whole line.
            if (app != null) {
                put(app, "system", system);
                apps.put(app);
            }
        }
        JSONObject line = newLine("apps_installed");
        put(line, "apps", apps);
        write(line);
    }

    /**
     * Device admin state change, "enabled" or "disabled".
     */
    public void report(String event) {
        logEvent("device_admin", event);
    }

    public JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        put(info, "model", Build.MODEL);
        put(info, "manufacturer", Build.MANUFACTURER);
        put(info, "brand", Build.BRAND);
        put(info, "device", Build.DEVICE);
        put(info, "product", Build.PRODUCT);
        put(info, "os_version", Build.VERSION.RELEASE);
        put(info, "sdk_version", Build.VERSION.SDK_INT);
        put(info, "app_version", getVersionName());
        put(info, "app_version_code", getAppVersionCode());
        put(info, "language", Locale.getDefault().toString());
        put(info, "timezone", TimeZone.getDefault().getID());
        return info;
    }

    /**
     * 0 when the own package cannot be read.
     */
    public int getAppVersionCode() {
        PackageInfo packageInfo = getOwnPackageInfo();
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    /**
     * "" when the own package cannot be read.
     */
    public String getVersionName() {
        PackageInfo packageInfo = getOwnPackageInfo();
        // A null versionName also gives "", so callers never receive null.
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    public JSONObject buildAppInstalledPayload(PackageManager packageManager, PackageInfo packageInfo) {
        JSONObject payload = buildAppPayload(packageManager, packageInfo);
        // A null payload (no packageInfo, or a JSON error) is returned as is, without the event
        // fields.
        if (payload != null) {
            put(payload, "event", "app_installed");
            put(payload, "installTime", packageInfo.firstInstallTime);
        }
        return payload;
    }

    public JSONObject buildAppUpdatedPayload(PackageManager packageManager, PackageInfo packageInfo) {
        JSONObject payload = buildAppPayload(packageManager, packageInfo);
        if (payload != null) {
            put(payload, "event", "app_updated");
            put(payload, "updateTime", packageInfo.lastUpdateTime);
        }
        return payload;
    }

    public void logAppInstalled(String packageName) {
        logAppEvent("app_installed", packageName);
    }

    public void logAppUpdated(String packageName) {
        logAppEvent("app_updated", packageName);
    }

    public void logEvent(String type, String value) {
        JSONObject line = newLine(type);
        put(line, "value", value);
        write(line);
    }

    /**
     * Logs a "connectivity" line when the network state differs from last, and returns the
     * current state for the next call.
     */
    public String updateLastValue(String last) {
        NetworkInfo network = getActiveNetwork();
        // For example, WIFI:CONNECTED followed by MOBILE:CONNECTED logs one line and returns the
        // new value; a null last always differs, so the first call logs.
        String current = network == null ? "none" : network.getTypeName() + ":" + network.getState();
        if (!current.equals(last)) {
            logEvent("connectivity", current);
        }
        return current;
    }

    public void logDeviceInfo(String json) {
        JSONObject line = newLine("device_info");
        try {
            // Valid JSON is nested as an object; anything that cannot be parsed is kept as the raw
            // string under the same key.
            put(line, "info", new JSONObject(json));
        } catch (JSONException e) {
            put(line, "info", json);
        }
        write(line);
    }

    public void logLocation(Location location) {
        // Stored before writing, so a null location clears the position from the status rows and
        // writes a line with only type, time and user.
        lastLocation = location;
        JSONObject line = newLine("location");
        putLocation(line, location);
        write(line);
    }

    /**
     * Forgets the last location, so status rows carry no position until the next fix.
     */
    public void clearLocationLog() {
        lastLocation = null;
    }

    /**
     * command is "Check-in", "Travel-Start" or "Travel-Finish".
     */
    public void logLocationEvent(String requestId, Location location, String command) {
        JSONObject line = newLine("location_event");
        put(line, "requestId", requestId);
        put(line, "command", command);
        putLocation(line, location);
        write(line);
    }

    public void reportMessageSent(String messageId, long timestamp, boolean hasAttachment, boolean encrypted,
                                  Location location, String deviceUUID) {
        JSONObject line = newLine("message_sent");
        put(line, "messageId", messageId);
        put(line, "sentTime", timestamp);
        put(line, "attachment", hasAttachment);
        put(line, "encrypted", encrypted);
        put(line, "deviceUUID", deviceUUID);
        putLocation(line, location);
        write(line);
    }

    /**
     * Writes a "network_usage" line with the keys of usage (wifiR, wifiS, ... in bytes).
     */
    public void log(JSONObject usage) {
        JSONObject line = newLine("network_usage");
        // Copies each key to the top level of the line, so a usage key named type, timestamp or
        // user overwrites the common field.
        Iterator<String> keys = usage.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(line, key, usage.opt(key));
        }
        write(line);
    }

    /**
     * Read from the sticky ACTION_BATTERY_CHANGED broadcast; -1 percent when it is not available.
     */
    public BatteryStatus getBatteryStatus() {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent, or null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return new BatteryStatus(-1, false);
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Integer division truncates: level 45 of scale 50 gives 90, and level 1 of scale 3 gives
        // 33; a negative level or a scale of zero or less gives -1.
        int percent = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        // A full battery counts as charging; every other status, including unknown, counts as not
        // charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        return new BatteryStatus(percent, charging);
    }

    public static class BatteryStatus {
        private final int percent;
        private final boolean charging;

        public BatteryStatus(int percent, boolean charging) {
            this.percent = percent;
            this.charging = charging;
        }

        public int getPercent() {
            return percent;
        }

        public boolean isCharging() {
            return charging;
        }
    }

    private void writeStates(String type) {
        JSONObject states = new JSONObject();
        // Passes false for reset on every line it writes.
        List<DeviceStateEntry> entries = getDeviceStates(false);
        for (DeviceStateEntry entry : entries) {
            // Android's org.json removes a key that is put with a null value, so rows without a
            // value are absent from the states object.
            put(states, entry.getKey(), entry.getValue());
        }
        JSONObject line = newLine(type);
        put(line, "states", states);
        write(line);
    }

    private void logAppEvent(String type, String packageName) {
        JSONObject line = newLine(type);
        put(line, "packageName", packageName);
        // A missing package is only logged at debug level; the line is still written and carries
        // packageName without an app object.
        try {
            PackageManager packageManager = context.getPackageManager();
            put(line, "app", buildAppPayload(packageManager, packageManager.getPackageInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.debug(TAG, "Package not found: " + packageName);
        }
        write(line);
    }

    private JSONObject buildAppPayload(PackageManager packageManager, PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("packageName", packageInfo.packageName);
            // The label lookup needs applicationInfo, so without it the payload has no name key.
            if (packageInfo.applicationInfo != null) {
                payload.put("name", String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo)));
            }
            payload.put("versionName", packageInfo.versionName);
            payload.put("versionCode", packageInfo.versionCode);
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at buildAppPayload", e);
            return null;
        }
        return payload;
    }

    private PackageInfo getOwnPackageInfo() {
        try {
            // Used by both version getters, so each call asks the package manager again.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(TAG, "Own package not found", e);
            return null;
        }
    }

    private NetworkInfo getActiveNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing permission surfaces as SecurityException and is treated like having no
            // network.
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "No access to the network state", e);
            return null;
        }
    }

    private JSONObject newLine(String type) {
        JSONObject line = new JSONObject();
        put(line, "type", type);
        // Wall-clock milliseconds; a null userName leaves the user key out, because org.json
        // removes keys put with null.
        put(line, "timestamp", System.currentTimeMillis());
        put(line, "user", userName);
        return line;
    }

    private void putLocation(JSONObject line, Location location) {
        if (location != null) {
            put(line, "latitude", location.getLatitude());
            put(line, "longitude", location.getLongitude());
            put(line, "accuracy", location.getAccuracy());
            put(line, "provider", location.getProvider());
            put(line, "time", location.getTime());
        }
    }

    /**
     * Any JSONException, such as one for a NaN or infinite number, is logged and only that key is
     * skipped, so the line is still written.
     */
    private void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AppLogger.error(TAG, "Cannot put " + key, e);
        }
    }

    private void write(JSONObject line) {
        // toString gives compact JSON with newlines in strings escaped, so each event takes
        // exactly one line of the log.
        LogWriter.getInstance(context).writeLine(line.toString());
    }
}
