package com.lannomex.android.bormdm.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences manager layer for current user and general preferences
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class PrefManager
{
    // Part of every file name this class creates. The literal "PrefManager-" in
    // clearAllPreferenceFiles must stay equal to this prefix plus "-". Changing the prefix also
    // leaves existing files unread.
    private String filePrefix = "PrefManager";
    private final Context context;
    private final AndroidHelper appInfo;
    // Set on the first change to the rotate size or count, and left null until then.
    private LogWriter logManager;

    public PrefManager(Context context)
    {
        this.context = context;
        // Supplies the version code for the registration check and cancels the connection-time
        // notification.
        this.appInfo = new AndroidHelper(context);
    }

    @SuppressLint ("InlinedApi")
    private SharedPreferences userPrefs()
    {
        // The file name is rebuilt from the current user name on every call, e.g. user "u1" gives
        // "PrefManager-u1". After setUserName, every user-scoped getter and setter works on the
        // new user's file, and the old user's values are no longer visible.
        return this.context.getSharedPreferences(this.filePrefix + "-" + this.getUserName(), Context.MODE_PRIVATE);
    }

    @SuppressLint ("InlinedApi")
    private SharedPreferences commonPrefs()
    {
        // Always the single file "PrefManager-common", whatever the user name, so values here
        // survive a user change.
        return this.context.getSharedPreferences(this.filePrefix + "-" + "common", Context.MODE_PRIVATE);
    }

    /**
     * Persist registration ID, app version in shared preferences
     *
     * @param regId
     */
    public boolean saveRegistrationId(String regId)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        int appVersion = this.appInfo.getVersionCode();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("registration_id", regId);
        // The version code is stored with the id so that getRegistrationId can tell whether the id
        // was saved by this build.
        editor.putInt("appVersion", appVersion);
        return editor.commit();
    }

    /**
     * Get registration ID from shared preferences, empty if the app version changed
     */
    public String getRegistrationId()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        String regId = sharedPref.getString("registration_id", "");
        int registeredVersion = sharedPref.getInt("appVersion", Integer.MIN_VALUE);
        // With no stored version, the Integer.MIN_VALUE default never matches a real version code.
        // After any version code change, up or down, the saved id is reported as "" so the caller
        // registers again.
        if (registeredVersion != this.appInfo.getVersionCode()) {
            AppLogger.info("PrefManager", "App version changed.");
            return "";
        }
        return regId;
    }

    /**
     * Get registration ID regardless of app version from shared preferences
     */
    public String getRegistrationIdAnyVersion()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Skips the version check in getRegistrationId and returns the id even when it was saved
        // by another build.
        return sharedPref.getString("registration_id", "");
    }

    /**
     * Persist user name in shared preferences
     *
     * @param userName
     */
    public boolean setUserName(String userName)
    {
        // The crash report data is set before the commit, so reports carry the new name even when
        // the commit fails.
        ACRA.getErrorReporter().putCustomData("username", userName);
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user_name", userName);
        return editor.commit();
    }

    /**
     * Get user name from shared preferences
     */
    public String getUserName()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        if (sharedPref == null) {
            AppLogger.debug("PrefManager", "getUserName: commonPreferences is null");
            return "";
        }
        return sharedPref.getString("user_name", "");
    }

    public String getUsername()
    {
        return getUserName();
    }

    public boolean isEnrolled()
    {
        return hasCredentials();
    }

    public String getKioskPassword()
    {
        return getUnlockPasswordFromKioskData();
    }

    public boolean hasCredentials()
    {
        // Both values must be non-empty. The token is read from the current user's file, so the
        // result depends on which user name is stored.
        return !this.getUserName().equals("") && !this.getJwtToken().equals("");
    }

    public boolean clearCredentials()
    {
        return this.setJwtToken("") && this.setUserName("");
    }

    /**
     * Return package name for lock task mode from shared preferences, null if not exists
     */
    public String getSingleApp()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Null, not "", means no app is set.
        return sharedPref.getString("single_app", null);
    }

    /**
     * Set package name for lock task mode in shared preferences
     */
    public boolean setSingleApp(String singleApp)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("single_app", singleApp);
        return editor.commit();
    }

    /**
     * Set flag of active geofence services in shared preferences
     */
    public boolean setGeofenceServicesRunning(boolean flag)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("geofence_services_running", flag);
        return editor.commit();
    }

    /**
     * Get flag of active geofence services from shared preferences
     */
    public boolean isGeofenceServicesRunning()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("geofence_services_running", true);
    }

    /**
     * Set flag for work profile created state in shared preferences
     */
    public boolean setParentOfWorkProfile(boolean flag)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("parent_of_work_profile", flag);
        return editor.commit();
    }

    /**
     * Get flag for work profile created state from shared preferences
     */
    public boolean isParentOfWorkProfile()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("parent_of_work_profile", false);
    }

    /**
     * Save fence lists in shared preferences
     */
    public boolean saveGeofences(List<LocationRestriction> fences)
    {
        // Gson turns a null list into the text "null", which getGeofences reads back as null.
        String json = new Gson().toJson(fences);
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("all_geofences_list", json);
        return editor.commit();
    }

    /**
     * Get geofence lists from shared preferences
     */
    public List<LocationRestriction> getGeofences()
    {
        SharedPreferences sharedPref = this.userPrefs();
        String json = sharedPref.getString("all_geofences_list", null);
        if (json == null) {
            // Returns null, not an empty list, when nothing was saved. Callers must handle null.
            return null;
        }
        Type type = new TypeToken<List<LocationRestriction>>() {}.getType();
        // Gson throws on malformed stored JSON. This getter does not catch it.
        List<LocationRestriction> fences = new Gson().fromJson(json, type);
        return fences;
    }

    /**
     * Returns apps in blocklist from shared preferences, empty list if no blocklist exists
     */
    public List<String> getAppBlockList()
    {
        List<String> list = new ArrayList<String>();
        SharedPreferences sharedPref = this.userPrefs();
        String csv = sharedPref.getString("app_block_list", null);
        if (csv != null) {
            // Stored as comma-separated text, e.g. "a,b" reads back as [a, b], so names must not
            // contain commas. It is copied into an ArrayList because Arrays.asList is fixed-size
            // and the add and remove helpers change the list.
            String[] items = csv.split(",");
            list = new ArrayList<String>(Arrays.asList(items));
        }
        return list;
    }

    /**
     * Remove given package name from blocklist in shared preferences
     */
    public boolean removeFromAppBlockList(String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getAppBlockList();
        list.remove(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (list.isEmpty()) {
            // A null value removes the key. Storing "" instead would read back as [""], since
            // "".split(",") yields one empty element.
            editor.putString("app_block_list", null);
        } else {
            editor.putString("app_block_list", TextUtils.join(",", list));
        }
        return editor.commit();
    }

    /**
     * Add given package name to blocklist in shared preferences
     */
    public boolean addToAppBlockList(String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getAppBlockList();
        // Only this list checks for duplicates before adding. The blacklist, Wi-Fi, clear-data and
        // force-stop lists do not.
        if ( ! list.contains(packageName)) {
            list.add(packageName);
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("app_block_list", TextUtils.join(",", list));
        return editor.commit();
    }

    /**
     * Get app blacklist from shared preferences
     *
     * @param type Which black list to return
     */
    public List<String> getAppBlacklist(String type)
    {
        List<String> list = new ArrayList<String>();
        SharedPreferences sharedPref = this.userPrefs();
        // Each type has its own key, e.g. type "x" is stored under "app_blacklist_x".
        String csv = sharedPref.getString("app_blacklist_" + type, null);
        if (csv != null) {
            String[] items = csv.split(",");
            list = new ArrayList<String>(Arrays.asList(items));
        }
        return list;
    }

    /**
     * Remove given package name from app blacklist in shared preferences
     */
    public boolean removeFromAppBlacklist(String type, String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getAppBlacklist(type);
        // List.remove(Object) drops only the first occurrence.
        list.remove(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (list.isEmpty()) {
            editor.putString("app_blacklist_" + type, null);
        } else {
            String csv = TextUtils.join(",", list);
            editor.putString("app_blacklist_" + type, csv);
        }
        return editor.commit();
    }

    /**
     * Add given package name to app blacklist in shared preferences
     */
    public boolean addToAppBlacklist(String type, String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getAppBlacklist(type);
        // No duplicate check: adding the same name twice stores "a,a", and one remove call drops
        // only the first copy.
        list.add(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        String csv = TextUtils.join(",", list);
        editor.putString("app_blacklist_" + type, csv);
        return editor.commit();
    }

    /**
     * Get network usage month cycle setting from shared preferences, null if not exists
     */
    public String getNetworkUsageMonthCycle()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("network_usage_month_cycle", null);
    }

    /**
     * Set network usage month cycle in shared preferences
     */
    public boolean setNetworkUsageMonthCycle(String month)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("network_usage_month_cycle", month);
        return editor.commit();
    }

    /**
     * Get doze mode state of sending logs in real time from shared preferences
     */
    public boolean isLogSendDozeMode()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_send_doze_mode", false);
    }

    /**
     * Set doze mode state of sending logs in real time in shared preferences
     */
    public boolean setLogSendDozeMode(boolean logSendDozeMode)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_send_doze_mode", logSendDozeMode);
        return editor.commit();
    }

    /**
     * Gets flag for open permissions from shared preferences, null if not exists
     */
    public Boolean getForcePermissions()
    {
        SharedPreferences sharedPref = this.userPrefs();
        if (sharedPref.contains("force_permissions")) {
            // The contains check gives three states: true, false, or null when never set. The
            // default true is never returned, because the key exists at this point.
            return sharedPref.getBoolean("force_permissions", true);
        }
        return null;
    }

    /**
     * Sets flag for open permissions in shared preferences
     */
    public boolean setForcePermissions(boolean forcePermissions)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("force_permissions", forcePermissions);
        return editor.commit();
    }

    public boolean isForceVpn()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("force_vpn", false);
    }

    public boolean setForceVpn(boolean forcePermissions)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("force_vpn", forcePermissions);
        return editor.commit();
    }

    /**
     * Sets VPN timeout in shared preferences
     */
    public boolean setVpnTimeout(int timeOut)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("vpn_timeout", timeOut);
        return editor.commit();
    }

    /**
     * Gets VPN timeout from shared preferences, defaulting to 60
     */
    public int getVpnTimeout()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("vpn_timeout", 60);
    }

    public boolean setLastAppBackupDate(long date)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_app_backup_date", date);
        return editor.commit();
    }

    public long getLastAppBackupDate()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_app_backup_date", 0);
    }

    /**
     * Persists connection URL in shared preferences
     */
    public boolean setServerUrl(String url)
    {
        // As in setUserName, the crash report data is updated whether or not the commit succeeds.
        ACRA.getErrorReporter().putCustomData("server_url", url);
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("server_url", url);
        return editor.commit();
    }

    /**
     * Returns URL address for connection
     */
    public String getServerUrl()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString("server_url", null);
    }

    /**
     * Get last version of app from shared preferences
     */
    public int getLastAppVersion()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getInt("last_app_version", 0);
    }

    /**
     * Persist current version of app in shared preferences
     */
    public boolean setLastAppVersion(int currentVersion)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("last_app_version", currentVersion);
        return editor.commit();
    }

    public boolean isEncryptionRequired()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("require_encryption", false);
    }

    public boolean setEncryptionRequired(boolean requireEncryption)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("require_encryption", requireEncryption);
        return editor.commit();
    }

    /**
     * Sets VPN server name in shared preferences
     */
    public boolean setVpnServerName(String serverName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("vpn_server_name", serverName);
        return editor.commit();
    }

    /**
     * Gets VPN server name from shared preferences, null if not exists
     */
    public String getVpnServerName()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("vpn_server_name", null);
    }

    /**
     * Sets VPN profile name in shared preferences
     */
    public boolean setVpnProfileName(String profileName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("vpn_profile_name", profileName);
        return editor.commit();
    }

    /**
     * Gets VPN profile name from shared preferences, null if not exists
     */
    public String getVpnProfileName()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("vpn_profile_name", null);
    }

    /**
     * Clears all shared preferences files created by this manager, for all users and common preferences
     */
    @SuppressLint ("InlinedApi")
    public void clearAllPreferenceFiles()
    {
        File sharedPrefsDir = new File(this.context.getApplicationInfo().dataDir, "shared_prefs");
        String[] prefFiles = sharedPrefsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                // Matches the common file and every per-user file. The settings file from
                // getSettingsPrefsName has no prefix and is never cleared here.
                return name.startsWith("PrefManager-");
            }
        });
        // File.list returns null when the directory is missing or cannot be read, and then nothing
        // is cleared.
        if (null != prefFiles) {
            for (String file : prefFiles) {
                // Turns a file name such as "PrefManager-u1.xml" back into the preferences name
                // "PrefManager-u1". apply() writes asynchronously, so the method can return before
                // the files are emptied on disk. The files themselves are kept, only emptied.
                context.getSharedPreferences(file.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    /**
     * Get periodic location getting period setting from shared preferences
     */
    public int getPeriodicLocationPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("periodic_location_period", -1);
    }

    /**
     * Set Android agent location getting period in shared preferences
     */
    public boolean setPeriodicLocationPeriod(Integer period)
    {
        // Null is stored as -1, the value isLocationPolicyActive treats as periodic location being
        // off.
        if (period == null) {
            period = -1;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("periodic_location_period", period);
        return editor.commit();
    }

    /**
     * Get profile location getting period setting from shared preferences
     */
    public int getProfileLocationPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("profile_location_period", 30);
    }

    /**
     * Get log rotate size setting from shared preferences
     */
    public int getLogRotateSize()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("log_rotate_size", 6);
    }

    /**
     * Set log rotate size setting in shared preferences
     */
    public boolean setLogRotateSize(Integer size)
    {
        if (size == null) {
            // The null default 6 matches the default in getLogRotateSize. Keep the two in step.
            size = 6;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("log_rotate_size", size);
        // The LogWriter is updated only after the commit succeeds, so the writer and the stored
        // value do not disagree. On failure the method returns false and the writer keeps its old
        // size.
        if (editor.commit()) {
            // The LogWriter is fetched on first use only.
            if (null == this.logManager) {
                this.logManager = LogWriter.getInstance(this.context);
            }
            this.logManager.setRotateSize(size);
            return true;
        }
        return false;
    }

    /**
     * Get log rotate count setting from shared preferences
     */
    public int getLogRotateNumber()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("log_rotate_number", 100);
    }

    /**
     * Set log rotate count setting in shared preferences
     */
    public boolean setLogRotateNumber(Integer number)
    {
        if (number == null) {
            // The null default 100 matches the default in getLogRotateNumber.
            number = 100;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("log_rotate_number", number);
        // As in setLogRotateSize, the running LogWriter changes only after a successful commit.
        if (editor.commit()) {
            if (null == this.logManager) {
                this.logManager = LogWriter.getInstance(this.context);
            }
            this.logManager.setRotateNumber(number);
            return true;
        }
        return false;
    }

    /**
     * Get check period for log size from shared preferences
     */
    public int getLogCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("log_check_period", 60);
    }

    /**
     * Set check period for log size in shared preferences
     */
    public boolean setLogCheckPeriod(Integer period)
    {
        if (period == null) {
            // The null default 60 matches the default in getLogCheckPeriod.
            period = 60;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("log_check_period", period);
        return editor.commit();
    }

    /**
     * Get network action setting send period from shared preferences
     */
    int getNetworkLogPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("network_log_period", 360);
    }

    /**
     * Set network action setting send period in shared preferences
     */
    public boolean setNetworkLogPeriod(Integer period)
    {
        if (period == null) {
            // The null default 360 matches the default in getNetworkLogPeriod.
            period = 360;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("network_log_period", period);
        return editor.commit();
    }

    /**
     * Persist JSON object that holds settings for a VPN connection to be done
     */
    public boolean saveWaitingVpnSettings(JSONObject settings)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        // A null argument stores null, which removes the key, so the getter returns null.
        String json = (settings != null ? settings.toString() : null);
        editor.putString("waiting_vpn_settings", json);
        return editor.commit();
    }

    /**
     * Get stored VPN settings JSON object
     */
    public JSONObject getWaitingVpnSettings()
    {
        SharedPreferences sharedPref = this.userPrefs();
        String json = sharedPref.getString("waiting_vpn_settings", null);
        JSONObject settings = null;
        if (json != null) {
            try {
                // Malformed stored JSON is ignored and yields null, the same result as no stored
                // value.
                settings = new JSONObject(json);
            } catch (JSONException je) {
            }
        }
        return settings;
    }

    /**
     * Persist JSON object that holds settings for a exchange configuration in progress
     */
    public boolean saveCurrentExchangeConfig(JSONObject settings)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        String json = (settings != null ? settings.toString() : null);
        editor.putString("current_exchange_config", json);
        return editor.commit();
    }

    /**
     * Get stored exchange settings JSON object
     */
    public JSONObject getCurrentExchangeConfig()
    {
        SharedPreferences sharedPref = this.userPrefs();
        String json = sharedPref.getString("current_exchange_config", null);
        JSONObject settings = null;
        if (json != null) {
            try {
                // Malformed stored JSON yields null, the same as no stored value.
                settings = new JSONObject(json);
            } catch (JSONException je) {
            }
        }
        return settings;
    }

    /**
     * Persist JSON object that holds settings for a Samsung devices to be completed
     */
    public boolean saveReservedSamsungSettings(JSONObject settings)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        String json = (settings != null ? settings.toString() : null);
        editor.putString("reserved_samsung_settings", json);
        return editor.commit();
    }

    /**
     * Get stored Samsung settings JSON object
     */
    public JSONObject getReservedSamsungSettings()
    {
        SharedPreferences sharedPref = this.userPrefs();
        String json = sharedPref.getString("reserved_samsung_settings", null);
        JSONObject settings = null;
        if (json != null) {
            try {
                // Malformed stored JSON yields null, the same as no stored value.
                settings = new JSONObject(json);
            } catch (JSONException je) {
            }
        }
        return settings;
    }

    /**
     * Set CPU threshold for alerts in shared preferences
     */
    public boolean setCpuThreshold(Integer threshold)
    {
        if (threshold == null) {
            threshold = 70;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("cpu_threshold", threshold);
        return editor.commit();
    }

    /**
     * Get CPU threshold for alerts from shared preferences
     */
    public int getCpuThreshold()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("cpu_threshold", 70);
    }

    /**
     * Set RAM threshold for alerts in shared preferences
     */
    public boolean setRamThreshold(Integer threshold)
    {
        if (threshold == null) {
            threshold = 90;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("ram_threshold", threshold);
        return editor.commit();
    }

    /**
     * Get RAM threshold for alerts from shared preferences
     */
    public int getRamThreshold()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("ram_threshold", 90);
    }

    /**
     * Set data threshold for alerts in shared preferences
     *
     * @param threshold
     */
    public boolean setDataThreshold(Integer threshold)
    {
        if (threshold == null) {
            threshold = 90;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("data_threshold", threshold);
        return editor.commit();
    }

    /**
     * Get data threshold for alerts from shared preferences
     */
    public int getDataThreshold()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("data_threshold", 90);
    }

    /*
     * Root Status Send
     */

    /**
     * Set root status send state in shared preferences
     */
    public boolean setRootStatusSend(boolean send)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("root_status_send", send);
        return editor.commit();
    }

    /**
     * Get root status send state in shared preferences
     */
    public boolean isRootStatusSend()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Common file: the flag does not change when the user name changes.
        return sharedPref.getBoolean("root_status_send", false);
    }

    /*
     * Root Status
     */

    /**
     * Persist root status value in shared preferences
     */
    public boolean setRootStatus(boolean rooted)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("root_status", rooted);
        return editor.commit();
    }

    /**
     * Get root status value from shared preferences, result can be stale
     */
    public boolean isRootStatus()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Common file: the value does not change when the user name changes.
        return sharedPref.getBoolean("root_status", false);
    }

    /*
     * Root Reason
     */

    /**
     * Persist why a device is rooted in shared preferences
     */
    public boolean setRootReason(String reason)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("root_reason", reason);
        return editor.commit();
    }

    /**
     * Get reason of why a device is rooted from shared preferences
     */
    public String getRootReason()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Common file, and "" when no reason has been saved.
        return sharedPref.getString("root_reason", "");
    }

    /*
     * Settings shared preferences
     */

    public String getSettingsPrefsName()
    {
        // Not prefixed, e.g. user "u1" gives "u1-settings", and an empty user name gives
        // "-settings". This is why clearAllPreferenceFiles leaves it alone.
        return this.getUserName() + "-settings";
    }

    /**
     * Get settings file shared preferences as a SharedPreferences object
     */
    public SharedPreferences getSettingsPrefs()
    {
        return this.context.getSharedPreferences(this.getSettingsPrefsName(), Context.MODE_PRIVATE);
    }

    /**
     * Get JWT authorization token for current user from shared preferences
     */
    public String getJwtToken()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Per-user file: the token belongs to whatever user name is currently stored.
        return sharedPref.getString("jwt_token", "");
    }

    /**
     * Persist JWT authorization token in shared preferences
     */
    public boolean setJwtToken(String token)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("jwt_token", token);
        return editor.commit();
    }

    /**
     * Gets user independent JWT authorization token from shared preferences
     */
    public String getJwtNoUserToken()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Common file: kept across user name changes, unlike getJwtToken.
        return sharedPref.getString("jwt_no_user_token", "");
    }

    /**
     * Persist user independent JWT authorization token in shared preferences
     */
    public boolean setJwtNoUserToken(String token)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("jwt_no_user_token", token);
        return editor.commit();
    }

    /**
     * Get temporary JWT authorization token from shared preferences
     */
    public String getTempJwtToken()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString("temp_jwt_token", "");
    }

    /**
     * Persist temporary JWT authorization token in shared preferences
     */
    public boolean setTempJwtToken(String token)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("temp_jwt_token", token);
        return editor.commit();
    }

    /**
     * Get status of messaging is currently running from shared preferences
     */
    public boolean isMessagingRun()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Common file: one flag for the whole device, whatever the user.
        return sharedPref.getBoolean("messaging_run", false);
    }

    /**
     * Persist messaging running status in shared preferences
     */
    public boolean setMessagingRun(boolean isRun)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("messaging_run", isRun);
        return editor.commit();
    }

    /**
     * Set last data usage in shared preferences
     */
    public boolean setLastDataUsage(float dataUsage)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("last_data_usage", dataUsage);
        return editor.commit();
    }

    /**
     * Get last data usage in shared preferences
     */
    public float getLastDataUsage()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getFloat("last_data_usage", 0.0F);
    }

    /**
     * Set last memory usage in shared preferences
     */
    public boolean setLastMemoryUsage(float memUsage)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("last_memory_usage", memUsage);
        return editor.commit();
    }

    /**
     * Get last memory usage in shared preferences
     */
    public float getLastMemoryUsage()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getFloat("last_memory_usage", 0.0F);
    }

    /**
     * Set debug lowest log level in shared preferences
     */
    public boolean setDebugLogLevel(Integer debugLogLevel)
    {
        if (debugLogLevel == null) {
            debugLogLevel = 40;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("debug_log_level", debugLogLevel);
        return editor.commit();
    }

    /**
     * Get debug lowest log level from shared preferences
     */
    public int getDebugLogLevel()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("debug_log_level", 40);
    }

    /*
     * VOIP
     */

    /**
     * Set VOIP config flag in shared preferences
     */
    public boolean setVoipConfig(boolean need)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("voip_config", need);
        return editor.commit();
    }

    /**
     * Get VOIP config flag from shared preferences, result can be stale
     */
    public boolean isVoipConfig()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("voip_config", true);
    }

    /**
     * Set server URL for VOIP
     */
    public boolean setVoipUrl(String url)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("voip_url", url);
        return editor.commit();
    }

    /**
     * Get server URL for VOIP
     */
    public String getVoipUrl()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("voip_url", "");
    }

    /**
     * Set VOIP server need security setting in shared preferences
     */
    public boolean setVoipSecure(boolean secure)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("voip_secure", secure);
        return editor.commit();
    }

    /**
     * Gets VOIP secure server settings from shared preferences
     */
    public boolean isVoipSecure()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("voip_secure", false);
    }

    /*
     * Startup
     */

    /**
     * Set startup login state in shared preferences
     */
    public boolean setStartupLogin(boolean login)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("startup_login", login);
        return editor.commit();
    }

    /**
     * Get startup login state in shared preferences
     */
    public boolean isStartupLogin()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("startup_login", false);
    }

    /**
     * Set startup logout state in shared preferences
     */
    public boolean setStartupLogout(boolean logout)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("startup_logout", logout);
        return editor.commit();
    }

    /**
     * Get startup logout state in shared preferences
     */
    public boolean isStartupLogout()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("startup_logout", false);
    }

    /**
     * Set startup kiosk state in shared preferences
     */
    public boolean setStartupKiosk(boolean kiosk)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("startup_kiosk", kiosk);
        return editor.commit();
    }

    /**
     * Get startup kiosk state in shared preferences
     */
    public boolean isStartupKiosk()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("startup_kiosk", false);
    }

    /*
     * Log all apps
     */

    /**
     * Set log all apps state with update app settings in shared preferences
     */
    public boolean setLogAllAppsAtTick(boolean logAllAppsAtTick)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_all_apps_at_tick", logAllAppsAtTick);
        return editor.commit();
    }

    /**
     * Get log all apps state with update app settings in shared preferences
     */
    public boolean isLogAllAppsAtTick()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_all_apps_at_tick", false);
    }

    /**
     * Persist update alarm version to use in shared preferences
     */
    public boolean setUpdateAlarmVersion(int version)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("update_alarm_version", version);
        return editor.commit();
    }

    /**
     * Get update alarm version to use from shared preferences
     */
    public int getUpdateAlarmVersion()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // -1 when never set.
        return sharedPref.getInt("update_alarm_version", -1);
    }

    /**
     * Persist update alarm type value in shared preferences
     */
    public boolean setUpdateAlarmType(int type)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("update_alarm_type", type);
        return editor.commit();
    }

    /**
     * Get updated alarm type value from shared preferences
     */
    public int getUpdateAlarmType()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("update_alarm_type", 10);
    }

    /**
     * Persist update alarm period value in shared preferences
     */
    public boolean setUpdateAlarmPeriod(int period)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("update_alarm_period", period);
        return editor.commit();
    }

    /**
     * Get update alarm period value to use from shared preferences
     */
    public int getUpdateAlarmPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("update_alarm_period", 0);
    }

    /**
     * Persist log file send period value in shared preferences
     */
    public boolean setLogFileSendPeriod(Integer period)
    {
        if (period == null) {
            period = 60;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("log_file_send_period", period);
        return editor.commit();
    }

    /**
     * Get updated log file send period from shared preferences
     */
    public int getLogFileSendPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("log_file_send_period", 60);
    }

    /**
     * Persist update alarm URL address in shared preferences
     */
    public boolean setUpdateAlarmUrl(String url)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("update_alarm_url", url);
        return editor.commit();
    }

    /**
     * Get update alarm URL address from shared preferences
     */
    public String getUpdateAlarmUrl()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("update_alarm_url", "");
    }

    /**
     * Persist alarm period in shared preferences
     */
    public boolean setCheckPeriod(int milliseconds)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored values are found by this exact key text. A changed spelling leaves earlier values
        // unread, and getCheckPeriod uses the same text.
        editor.putInt("check_peroid", milliseconds);
        return editor.commit();
    }

    /**
     * Get alarm period from shared preferences
     */
    public int getCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("check_peroid", 300000);
    }

    /**
     * Get billing period setting from shared preferences
     */
    public int getBillingPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("billing_period", 1);
    }

    /*
     * Logout settings
     */

    /**
     * Get logout is allowed flag from shared preferences
     */
    public boolean isAllowLogout()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("allow_logout", true);
    }

    /**
     * Set logout is allowed flag in shared preferences
     */
    public boolean setAllowLogout(boolean isAllowed)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("allow_logout", isAllowed);
        return editor.commit();
    }

    /**
     * Set last offline period setting of the device
     */
    public boolean setNotLoggedInPeriod(Integer period)
    {
        if (period == null) {
            period = 720;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("not_logged_in_period", period);
        return editor.commit();
    }

    /**
     * Get last offline period setting of the device
     */
    public int getNotLoggedInPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("not_logged_in_period", 720);
    }

    /**
     * Set last CallLog ID sent to the server in shared preferences
     */
    public boolean setLastCallLogId(int id)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("last_call_log_id", id);
        return editor.commit();
    }

    /**
     * Get last CallLog ID sent to the server from shared preferences
     */
    public int getLastCallLogId()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // -1 when no id has been saved.
        return sharedPref.getInt("last_call_log_id", -1);
    }

    /**
     * Set last sms date sent to the server in shared preferences
     */
    public boolean setLastSmsDate(long id)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_sms_date", id);
        return editor.commit();
    }

    /**
     * Get last SMS date sent to the server from shared preferences, five minutes ago if not exists
     */
    public long getLastSmsDate()
    {
        // The default is computed on each call as now minus 300000 ms, i.e. five minutes ago, and
        // is not saved. Two calls without a stored value return different results.
        long currentDate = (System.currentTimeMillis() - 300000L);
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_sms_date", currentDate);
    }

    /**
     * Set last history-log date sent to the server in shared preferences
     */
    public boolean setLastHistoryLogDate(long date)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_history_log_date", date);
        return editor.commit();
    }

    /**
     * Get last History-log date sent to the server from shared preferences
     */
    public long getLastHistoryLogDate()
    {
        SharedPreferences sharedPref = this.userPrefs();
        long lastHistoryLogDate = sharedPref.getLong("last_history_log_date", 0L);
        // 0 is treated as "never set", so an explicitly stored 0 also returns the current time.
        if (lastHistoryLogDate == 0L) {
            return new Date().getTime();
        }
        return lastHistoryLogDate;
    }

    /**
     * Set last searches-log date sent to the server in shared preferences
     */
    public boolean setLastSearchesLogDate(long date)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_searches_log_date", date);
        return editor.commit();
    }

    /**
     * Get last SearchesLog date sent to the server from shared preferences
     */
    public long getLastSearchesLogDate()
    {
        SharedPreferences sharedPref = this.userPrefs();
        long lastSearchesLogDate = sharedPref.getLong("last_searches_log_date", 0L);
        // 0 is treated as "never set", so an explicitly stored 0 also returns the current time.
        if (lastSearchesLogDate == 0L) {
            return new Date().getTime();
        }
        return lastSearchesLogDate;
    }

    /**
     * Set history check period setting into shared preferences
     */
    public boolean setHistoryCheckPeriod(Integer period)
    {
        if (period == null) {
            period = 360;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("history_check_period", period);
        return editor.commit();
    }

    /**
     * Get history check period setting from shared preferences
     */
    public int getHistoryCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("history_check_period", 360);
    }

    /**
     * Set search check period setting into shared preferences
     */
    public boolean setSearchesCheckPeriod(Integer period)
    {
        if (period == null) {
            period = 360;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("searches_check_period", period);
        return editor.commit();
    }

    /**
     * Get search check period setting from shared preferences
     */
    public int getSearchesCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("searches_check_period", 360);
    }

    /**
     * Set update settings period setting into shared preferences
     */
    public boolean setUpdateSettingsPeriod(Integer period)
    {
        if (period == null) {
            // The null default matches the default in getUpdateSettingsPeriod.
            period = 525600;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("update_settings_period", period);
        return editor.commit();
    }

    /**
     * Get update settings period setting from shared preferences
     */
    public int getUpdateSettingsPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("update_settings_period", 525600);
    }

    /**
     * Gets resume downloads check period from shared preferences
     */
    public int getResumeDownloadsCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("resume_downloads_check_period", 60);
    }

    /**
     * Gets resume downloads check last time from shared preferences
     */
    public long getLastResumeDownloadsCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_resume_downloads_check_time", 0L);
    }

    /**
     * Sets resume downloads check last time in shared preferences
     */
    public boolean setLastResumeDownloadsCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_resume_downloads_check_time", time);
        return editor.commit();
    }

    /**
     * Sets timeout for when to delete received text messages in shared preferences, removing it when null
     */
    public boolean setTextMessageDeleteTimeout(Integer timeout)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        if (timeout == null) {
            // Removing the key, rather than storing a value, is what makes
            // getTextMessageDeleteTimeout return null.
            editor.remove("text_message_delete_timeout");
        } else {
            editor.putInt("text_message_delete_timeout", timeout);
        }
        return editor.commit();
    }

    /**
     * Gets timeout for when to delete received text messages from shared preferences, null if not exists
     */
    public Integer getTextMessageDeleteTimeout()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // The default 0 is never returned, because the key exists at this point.
        if (sharedPref.contains("text_message_delete_timeout")) {
            return sharedPref.getInt("text_message_delete_timeout", 0);
        }
        return null;
    }

    /**
     * Sets flag of log browser history in shared preferences
     */
    public boolean setLogBrowserHistory(boolean history)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_browser_history", history);
        return editor.commit();
    }

    /**
     * Gets flag of log browser history from shared preferences
     */
    public boolean isLogBrowserHistory()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_browser_history", false);
    }

    /**
     * Sets flag of log browser searches in shared preferences
     */
    public boolean setLogBrowserSearch(boolean search )
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_browser_search", search);
        return editor.commit();
    }

    /**
     * Gets flag of log browser searches from shared preferences
     */
    public boolean isLogBrowserSearch()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_browser_search", false);
    }

    /**
     * Gets apps auto-update check period from shared preferences
     */
    int getAppUpdateCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("app_update_check_period", 10080);
    }

    /**
     * Persist IMEI value in shared preferences
     */
    public boolean setImei(String imei)
    {
        // The crash report data is updated before and regardless of the commit.
        ACRA.getErrorReporter().putCustomData("imei", imei);
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("imei", imei);
        return editor.commit();
    }

    /**
     * Get IMEI number value from shared preferences
     */
    public String getImei()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("imei", "");
    }

    /**
     * Persist serial numbers of SIMs locked to the device in shared preferences
     */
    public boolean setWorkSimSerials(String serials)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("work_sim_serials", serials);
        return editor.commit();
    }

    /**
     * Get serial numbers of SIMs locked to the device from shared preferences
     */
    public String getWorkSimSerials()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("work_sim_serials", "");
    }

    /**
     * Persist last inserted SIM card serial number in shared preferences
     */
    public boolean setLastSimSerial(String sim)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_sim_serial", sim);
        return editor.commit();
    }

    /**
     * Get last inserted SIM card serial number from shared preferences <br>
     * Returns 'EMPTY' text if not exists
     */
    public String getLastSimSerial()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // "EMPTY" is a literal sentinel for "no serial saved". Callers compare against this text.
        return sharedPref.getString("last_sim_serial", "EMPTY");
    }

    /**
     * Set SIM violation last status to send in shared preferences
     */
    public boolean setLastSimViolationSend(boolean send)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("last_sim_violation_send", send);
        return editor.commit();
    }

    /**
     * Get SIM violation last status to send from shared preferences
     */
    public boolean isLastSimViolationSend()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("last_sim_violation_send", true);
    }

    /**
     * Persist last SIM card violation event in shared preferences
     */
    public boolean setLastSimViolationLast(String sim)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_sim_violation_last", sim);
        return editor.commit();
    }

    /**
     * Get last SIM card violation event from shared preferences <br>
     * Returns empty string if not exists
     */
    public String getLastSimViolationLast()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("last_sim_violation_last", "");
    }

    /**
     * Set flag of if GCM/FCM registration ID required from server status info
     */
    public boolean setSendGcmRegId(boolean isNeeded)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("send_gcm_reg_id", isNeeded);
        return editor.commit();
    }

    /**
     * Get if GCM/FCM registration ID required from server status info from shared preferences, false if flag not exists
     */
    public boolean isSendGcmRegId()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("send_gcm_reg_id", false);
    }

    /**
     * Set flag of if Google Play device ID required from server status info
     */
    public boolean setSendGooglePlayDeviceId(boolean isNeeded)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("send_google_play_device_id", isNeeded);
        return editor.commit();
    }

    /**
     * Get if Google Play device ID required from server status info from shared preferences
     */
    public boolean isSendGooglePlayDeviceId()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("send_google_play_device_id", false);
    }

    /**
     * Sets flag for logging call events in shared preferences
     */
    public boolean setLogCall(boolean call)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_call", call);
        return editor.commit();
    }

    /**
     * Gets flag for logging call events from shared preferences
     */
    public boolean isLogCall()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_call", false);
    }

    /**
     * Sets flag for logging sms events in shared preferences
     */
    public boolean setLogSms(boolean sms)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_sms", sms);
        return editor.commit();
    }

    /**
     * Gets flag for logging sms events from shared preferences
     */
    public boolean isLogSms()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_sms", false);
    }

    /**
     * Test if any kind location requesting in periods needed
     * return true if enabled
     */
    public boolean isLocationPolicyActive()
    {
        // A period of -1, the stored default, means no periodic location. Either a pending policy
        // or any other period is enough to return true.
        return PolicyManager.isPendingApply() || this.getPeriodicLocationPeriod() != -1;
    }

    /**
     * Get blocklist check period
     */
    long getAppBlockCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("app_block_check_period", 300L);
    }

    /**
     * Get single app mode check period
     */
    long getSingleAppCheckPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("single_app_check_period", 300L);
    }

    /**
     * Persist public key in shared preferences
     */
    public boolean setPublicKey(String key)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("public_key", key);
        return editor.commit();
    }

    /**
     * Get public key from shared preferences
     */
    public String getPublicKey()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("public_key", null);
    }

    /**
     * Persist private key in shared preferences
     */
    public boolean setPrivateKey(String key)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("private_key", key);
        return editor.commit();
    }

    /**
     * Get private key from shared preferences
     */
    public String getPrivateKey()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("private_key", null);
    }

    /**
     * Get supported secure message version
     */
    public int getServerSecureMsgVer()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("server_secure_msg_ver", -1);
    }

    /**
     * If supported Secure message version is valid
     */
    public boolean isServerSecureMsgSupported()
    {
        // The default -1 counts as unsupported. Only versions 1 and up are supported.
        return this.getServerSecureMsgVer() >= 1;
    }

    /**
     * Set supported secure message version from server response
     */
    public boolean setServerSecureMsgVer(int ver)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("server_secure_msg_ver", ver);
        return editor.commit();
    }

    /**
     * Set local encryption flag from server response
     */
    public boolean setMsgLocalEncryption(boolean enc)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("msg_local_encryption", enc);
        return editor.commit();
    }

    /**
     * Gets use local encryption flag
     */
    public boolean isMsgLocalEncryption()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("msg_local_encryption", false);
    }

    /**
     * Gets quick message list for user
     */
    public Map<String, Integer> getQuickMessagesList(Context context)
    {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        SharedPreferences sharedPref = this.userPrefs();
        String messages = sharedPref.getString("quick_messages_list", null);
        Map<String, Integer> messageList;
        if (messages == null) {
            // The fallback is loaded on every call and not saved, and it uses the context passed
            // in rather than the one held by this object.
            messageList = BasicMdmHelper.loadQuickMessages(context);
        } else {
            // Gson throws on malformed stored JSON. It is not caught here.
            messageList = gson.fromJson(messages, new TypeToken<Map<String, Integer>>(){}.getType());
        }
        return messageList;
    }

    /**
     * Gets location timeout for Basic MDM from shared preferences
     */
    public int getLocationTimeoutForBasicMdm()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("location_timeout_for_basic_mdm", 300);
    }
    
    public int getLocationAccuracyThreshold()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("location_accuracy_threshold", 20);
    }

    /**
     * Sets flag state of get messages from server
     */
    public boolean setMessagingEnabled(boolean state)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("messaging_enabled", state);
        return editor.commit();
    }

    /**
     * Gets flag state of get messages from server
     */
    public boolean isMessagingEnabled()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("messaging_enabled", true);
    }

    /**
     * Sets flag state of get files from server
     */
    public boolean setFilesEnabled(boolean state)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("files_enabled", state);
        return editor.commit();
    }

    /**
     * Gets flag state of get files from server
     */
    public boolean isFilesEnabled()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("files_enabled", false);
    }

    /**
     * Save private key creation time in shared preferences
     */
    public boolean setPrivateKeyCreateTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("private_key_create_time", time);
        return editor.commit();
    }

    /**
     * Get private key creation time from shared preferences
     */
    public long getPrivateKeyCreateTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("private_key_create_time", 0L);
    }

    /**
     * Returns Wi-Fi configurations in config list from shared preferences, empty list if no config list exists
     */
    public List<String> getWifiConfigList()
    {
        List<String> list = new ArrayList<>();
        SharedPreferences sharedPref = this.userPrefs();
        String csv = sharedPref.getString("wifi_config_list", null);
        if (csv != null) {
            // Same comma-separated format as the block lists: configuration names must not contain
            // commas.
            String[] items = csv.split(",");
            list = new ArrayList<String>(Arrays.asList(items));
        }
        return list;
    }

    /**
     * Remove given configuration name from Wi-Fi config list in shared preferences
     */
    public boolean removeFromWifiConfigList(String configName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getWifiConfigList();
        list.remove(configName);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (list.isEmpty()) {
            editor.putString("wifi_config_list", null);
        } else {
            editor.putString("wifi_config_list", TextUtils.join(",", list));
        }
        return editor.commit();
    }

    /**
     * Add given configuration name to Wi-Fi config list in shared preferences
     */
    public boolean addToWifiConfigList(String configName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getWifiConfigList();
        // No duplicate check, so a name added twice needs two removes.
        list.add(configName);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("wifi_config_list", TextUtils.join(",", list));
        return editor.commit();
    }

    /**
     * Sets flag that device is locked out
     */
    public boolean setLockedOutDevice(boolean locked)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("locked_out_device", locked);
        return editor.commit();
    }

    /**
     * Gets flag that device is locked out
     */
    public boolean isLockedOutDevice()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("locked_out_device", false);
    }

    /**
     * The listener hears each change of the current user's values, the device lock among them.
     */
    public void registerUserPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        this.userPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterUserPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        this.userPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Sets flag that device is locked to this app, in common preferences
     */
    public boolean setLockedToApp(boolean locked)
    {
        SharedPreferences sharedPre = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPre.edit();
        // The key text does not follow the method name. Stored values are found by the key, so
        // keep it as it is.
        editor.putBoolean("locked_to_mobivisor", locked);
        return editor.commit();
    }

    /**
     * Gets flag that device is locked to this app, from common preferences
     */
    public boolean isLockedToApp()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("locked_to_mobivisor", false);
    }

    public boolean isLockedToManagementApp()
    {
        return isLockedToApp();
    }

    /**
     * Sets first time no user flag in common preferences
     */
    public boolean setFirstTimeNoUser(boolean first)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_time_no_user", first);
        return editor.commit();
    }

    /**
     * Gets first time no user flag from common preferences, true if not exists
     */
    public boolean isFirstTimeNoUser()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("first_time_no_user", true);
    }

    /**
     * Sets unlock password integer value in shared preferences
     */
    public boolean setUnlockPassword(int password)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("unlock_password", password);
        return editor.commit();
    }

    /**
     * @see #setUnlockPassword(int)
     * @return saved unlock password, -1 if not exists
     */
    public int getUnlockPassword()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("unlock_password", -1);
    }

    /**
     * Gets list of apps unable to clear data from shared preferences
     */
    public List<String> getClearDataBlacklist()
    {
        List<String> list = new ArrayList<String>();
        SharedPreferences sharedPref = this.userPrefs();
        String csv = sharedPref.getString("clear_data_blacklist", null);
        if (csv != null) {
            String[] items = csv.split(",");
            list = new ArrayList<String>(Arrays.asList(items));
        }
        return list;
    }

    /**
     * Remove given package name from clear data blocklist in shared preferences
     */
    public boolean removeFromClearDataBlacklist(String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getClearDataBlacklist();
        list.remove(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (list.isEmpty()) {
            editor.putString("clear_data_blacklist", null);
        } else {
            editor.putString("clear_data_blacklist", TextUtils.join(",", list));
        }
        return editor.commit();
    }

    /**
     * Add given package name to clear data blocklist in shared preferences
     */
    public boolean addToClearDataBlacklist(String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getClearDataBlacklist();
        // No duplicate check, so a name added twice needs two removes.
        list.add(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("clear_data_blacklist", TextUtils.join(",", list));
        return editor.commit();
    }

    /**
     * Gets list of unable to force stopped blocklist from shared preferences
     */
    public List<String> getForceStopBlacklist()
    {
        List<String> list = new ArrayList<String>();
        SharedPreferences sharedPref = this.userPrefs();
        String csv = sharedPref.getString("force_stop_blacklist", null);
        if (csv != null) {
            String[] items = csv.split(",");
            list = new ArrayList<String>(Arrays.asList(items));
        }
        return list;
    }

    /**
     * Remove given package name from force stopped blocklist in shared preferences
     */
    public boolean removeFromForceStopBlacklist(String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getForceStopBlacklist();
        list.remove(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (list.isEmpty()) {
            editor.putString("force_stop_blacklist", null);
        } else {
            editor.putString("force_stop_blacklist", TextUtils.join(",", list));
        }
        return editor.commit();
    }

    /**
     * Add given package name to force stopped blocklist in shared preferences
     */
    public boolean addToForceStopBlacklist(String packageName)
    {
        SharedPreferences sharedPref = this.userPrefs();
        List<String> list = this.getForceStopBlacklist();
        // No duplicate check, so a name added twice needs two removes.
        list.add(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("force_stop_blacklist", TextUtils.join(",", list));
        return editor.commit();
    }

    /**
     * Set MDM agent version to be updated to in shared preferences
     */
    public boolean setMdmUpdateVersion(String version)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("mdm_update_version", version);
        return editor.commit();
    }

    /**
     * Get MDM agent version to be updated to from shared preferences
     */
    public String getMdmUpdateVersion()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString("mdm_update_version", "");
    }

    /**
     * Set flag of sending received and sent SMS message body
     */
    public boolean setLogSmsContent(boolean logSmsContet)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("log_sms_content", logSmsContet);
        return editor.commit();
    }

    /**
     * Get flag of sending received and sent SMS message body
     */
    public boolean isLogSmsContent()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getBoolean("log_sms_content", false);
    }

    /**
     * Get elapsed realtime from shared preferences
     */
    public long getElapsedRealTime()
    {
        final long NULL_TIME = -1;
        SharedPreferences sharedPref = this.commonPrefs();
        // -1 means a value was never saved.
        return sharedPref.getLong("elapsed_real_time", NULL_TIME);
    }

    /**
     * Set elapsed realtime in shared preferences
     */
    public boolean setElapsedRealTime(long time)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("elapsed_real_time", time);
        return editor.commit();
    }

    /**
     * Adds user specific preferences item based on parameter string to user preferences
     */
    public boolean setUserPreference(final String parameter, String value)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Any key is accepted, including keys used by the typed accessors in the same file.
        editor.putString(parameter, value);
        return editor.commit();
    }

    /**
     * Get changing user specific preferences item based on parameter string from user preferences
     */
    public String getUserPreference(final String parameter)
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Returns "" both for a missing key and for a stored empty string.
        return sharedPref.getString(parameter, "");
    }

    /**
     * Persist last log send time in user preferences
     */
    public boolean setLastLogFileSendTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_log_file_send_time", time);
        return editor.commit();
    }

    /**
     * Get last log send time from user preferences
     */
    public long getLastLogFileSendTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_log_file_send_time", 0);
    }

    /**
     * Set last connection received time in shared preferences
     */
    public boolean setLastConnectionTime(long time)
    {
        // The notification is cancelled before the write, whether or not the commit succeeds.
        this.appInfo.cancelConnectionTimeNotification();
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_connection_time", time);
        return editor.commit();
    }

    /**
     * Get last connection received time in shared preferences
     */
    public long getLastConnectionTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // With nothing stored, the current time is returned, so the elapsed offline time starts at
        // 0.
        return sharedPref.getLong("last_connection_time", System.currentTimeMillis());
    }

    /**
     * Gets allowed offline time duration from shared preferences, default is {@link #getDefaultOfflineTime()}
     */
    public int getLastConnectionAllowedOfflineTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // With nothing stored, getDefaultOfflineTime() gives 3600 * 72 = 259200.
        return sharedPref.getInt("last_connection_allowed_offline_time", this.getDefaultOfflineTime());
    }

    /**
     * Sets allowed offline time duration in shared preferences
     */
    public boolean setLastConnectionAllowedOfflineTime(Integer time)
    {
        if (time == null) {
            // The null default is the same value getLastConnectionAllowedOfflineTime uses when
            // nothing is stored.
            time = this.getDefaultOfflineTime();
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("last_connection_allowed_offline_time", time);
        return editor.commit();
    }

    /**
     * Get last connection alert time in shared preferences
     */
    public long getLastConnectionAlertTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_connection_alert_time", 0);
    }

    /**
     * Persist last connection alert time in shared preferences
     */
    public boolean setLastConnectionAlertTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_connection_alert_time", time);
        return editor.commit();
    }

    /**
     * Get last connection alert period in shared preferences, default 60
     */
    public int getLastConnectionAlertPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("last_connection_alert_period", 60);
    }

    /**
     * Last log time for periodic log all apps log type
     */
    boolean setLastAllAppUsagesLogTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_all_app_usages_log_time", time);
        return editor.commit();
    }

    /**
     * Get last log time for all app usages
     */
    public long getLastAllAppUsagesLogTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_all_app_usages_log_time", 0);
    }

    /**
     * Last log time for periodic network states
     */
    boolean setLastNetworkStatesLogTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_network_states_log_time", time);
        return editor.commit();
    }

    /**
     * Last log time for periodic network states
     */
    long getLastNetworkStatesLogTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_network_states_log_time", 0);
    }

    /**
     * Last log time for mock GPS enabled state
     */
    boolean setLastMockGpsLogTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_mock_gps_log_time", time);
        return editor.commit();
    }

    /**
     * Last log time for mock gps events
     */
    public long getLastMockGpsLogTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_mock_gps_log_time", 0);
    }

    /**
     * Last log time for user defined brightness value
     */
    boolean setLastBrightnessLogTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_brightness_log_time", time);
        return editor.commit();
    }

    /**
     * Last log time for user defined brightness value
     */
    public long getLastBrightnessLogTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_brightness_log_time", 0);
    }

    /**
     * Last log time for Android permissions not granted
     */
    boolean setLastNotGrantedPermissionsLogTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_not_granted_permissions_log_time", time);
        return editor.commit();
    }

    /**
     * Last log time for Android permissions not granted
     */
    public long getLastNotGrantedPermissionsLogTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_not_granted_permissions_log_time", 0);
    }

    /**
     * Last log time for policies check
     */
    boolean setLastPoliciesCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_policies_check_time", time);
        return editor.commit();
    }

    /**
     * Last log time for policy check
     */
    public long getLastPoliciesCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_policies_check_time", 0);
    }

    /**
     * Last server login status check time in shared preferences
     * @param time - login status time
     */
    boolean setLastLoginStatusCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_login_status_check_time", time);
        return editor.commit();
    }

    /**
     * Get Android device login status check time from shared preferences
     * @return login status time
     */
    long getLastLoginStatusCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_login_status_check_time", 0);
    }

    /**
     * Last user browser history check time
     * @param time - history check time
     */
    boolean setLastBrowserHistoryCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_browser_history_check_time", time);
        return editor.commit();
    }

    /**
     * Get last user browser history check time from shared preferences
     * @return last history check time
     */
    long getLastBrowserHistoryCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_browser_history_check_time", 0);
    }

    /**
     * Last user browser searches check time
     * @param time - search check time
     */
    boolean setLastBrowserSearchesCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_browser_searches_check_time", time);
        return editor.commit();
    }

    /**
     * Get last user browser search history check time
     * @return last search check time
     */
    long getLastBrowserSearchesCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_browser_searches_check_time", 0);
    }

    /**
     * Last user browser searches check time
     */
    boolean setLastBrowserSearchesCheckTimeDup(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Uses the same key as setLastBrowserSearchesCheckTime, so both pairs of methods share one
        // stored value.
        editor.putLong("last_browser_searches_check_time", time);
        return editor.commit();
    }

    /**
     * Get last user browser search history check time
     */
    long getLastBrowserSearchesCheckTimeDup()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Reads the same key as getLastBrowserSearchesCheckTime.
        return sharedPref.getLong("last_browser_searches_check_time", 0);
    }

    /**
     * Last contacts check time in shared preferences
     */
    boolean setLastContactsCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_contacts_check_time", time);
        return editor.commit();
    }

    /**
     * Get last contacts check time from shared preferences
     */
    long getLastContactsCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_contacts_check_time", 0);
    }

    /**
     * Last update settings check time in shared preferences
     */
    boolean setLastUpdateSettingsCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_update_settings_check_time", time);
        return editor.commit();
    }

    /**
     * Get Android device last update settings check time from shared preferences
     * @return last update check time
     */
    public long getLastUpdateSettingsCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_update_settings_check_time", 0);
    }

    /**
     * Last log check time in shared preferences
     */
    boolean setLastLogCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_log_check_time", time);
        return editor.commit();
    }

    /**
     * Get last log check time from shared preferences
     * @return last log check saved time
     */
    public long getLastLogCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_log_check_time", 0);
    }

    /**
     * Last new version alert check time in shared preferences
     */
    public boolean setLastAlertNewVersionCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_alert_new_version_check_time", time);
        return editor.commit();
    }

    /**
     * Last new version alert check time from shared preferences
     */
    public long getLastAlertNewVersionCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_alert_new_version_check_time", 0);
    }

    /**
     * Last location check time in shared preferences
     */
    public boolean setLastLocationCheckTime(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_location_check_time", time);
        return editor.commit();
    }

    /**
     * Last location check time from shared preferences
     */
    public long getLastLocationCheckTime()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_location_check_time", 0);
    }

    /**
     * Last time of device info log once
     */
    public boolean setLastLogDeviceInfoOnce(long time)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_log_device_info_once", time);
        return editor.commit();
    }

    /**
     * Last time of device info log once
     */
    public long getLastLogDeviceInfoOnce()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getLong("last_log_device_info_once", 0);
    }

    /**
     * Saves a hashMap of apns keys and values to preferences
     */
    public boolean saveApnsHashMap(HashMap<String, Long> map)
    {
        String json = new Gson().toJson(map);
        // Common file: kept across user name changes.
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("saved_apns_hashmap", json);
        return editor.commit();
    }

    /**
     * Gets saved hashMap of apns keys and values, empty map if not exists
     */
    public HashMap<String, Long> getApnsHashMap()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        String json = sharedPref.getString("saved_apns_hashmap", null);
        if (json == null) {
            // Returns a new empty map when nothing was saved, unlike getGeofences, which returns
            // null.
            return new HashMap<String, Long>();
        }
        Type type = new TypeToken<HashMap<String, Long>>() {}.getType();
        HashMap<String, Long> map = new Gson().fromJson(json, type);
        return map;
    }

    public boolean setKioskModeLock(String flag)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("kiosk_mode_lock", flag);
        return editor.commit();
    }

    public String getKioskModeLock()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Null when never set.
        return sharedPref.getString("kiosk_mode_lock", null);
    }

    /**
     * Get app usage log period setting from shared preferences
     */
    public int getLastAppUsageLogPeriod()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getInt("last_app_usage_log_period", 0);
    }

    /**
     * Set app usage log period in shared preferences
     */
    public boolean setLastAppUsageLogPeriod(Integer period)
    {
        if (period == null) {
            period = 0;
        }
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("last_app_usage_log_period", period);
        return editor.commit();
    }

    // Writes any key in the user or common file. The key space is shared with the typed accessors,
    // and writing a different type under a key a typed getter reads makes that getter throw
    // ClassCastException.
    public boolean setStringPref(boolean user, String key, String value)
    {
        SharedPreferences sharedPref = (user) ? this.userPrefs() : this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    // Shares the key space with the typed accessors; see setStringPref.
    public boolean setIntPref(boolean user, String key, int value)
    {
        SharedPreferences sharedPref = (user) ? this.userPrefs() : this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    // Shares the key space with the typed accessors; see setStringPref.
    public boolean setFloatPref(boolean user, String key, float value)
    {
        SharedPreferences sharedPref = (user) ? this.userPrefs() : this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    // Shares the key space with the typed accessors; see setStringPref.
    public boolean setLongPref(boolean user, String key, long value)
    {
        SharedPreferences sharedPref = (user) ? this.userPrefs() : this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    // Shares the key space with the typed accessors; see setStringPref.
    public boolean setBooleanPref(boolean user, String key, boolean value)
    {
        SharedPreferences sharedPref = (user) ? this.userPrefs() : this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public String getUnlockPasswordFromKioskData()
    {
        SharedPreferences sharedPref = this.userPrefs();
        String json = sharedPref.getString("last_kiosk_mode_data", "");
        String unlockPassword = "";
        try {
            // An empty or missing value makes the JSONObject constructor throw, which ends in "".
            // optString also gives "" when the key is absent.
            JSONObject jsonObj = new JSONObject(json);
            unlockPassword = jsonObj.optString("unlockPassword");
        } catch (Exception ex) {
            // Missing or invalid kiosk data yields an empty password
        }
        return unlockPassword;
    }

    public String getLastKioskModeData()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.getString("last_kiosk_mode_data", "");
    }

    public boolean setLastKioskModeData(String data)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_kiosk_mode_data", data);
        return editor.commit();
    }

    /**
     * Set flag that location services is off, network type only
     */
    public boolean setWarnNetworkLocationOff(boolean warn)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("warn_network_location_off", warn);
        return editor.commit();
    }

    /**
     * Get flag that location services is off, network type only
     */
    public boolean isWarnNetworkLocationOff()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // Defaults to true when never set.
        return sharedPref.getBoolean("warn_network_location_off", true);
    }

    public boolean setLogTypesToKeep(String logTypesToKeep)
    {
        SharedPreferences sharedPref = this.userPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("log_types_to_keep", logTypesToKeep);
        return editor.commit();
    }

    public String getLogTypesToKeep()
    {
        SharedPreferences sharedPref = this.userPrefs();
        // The default "[]" is an empty JSON array. Use hasLogTypesToKeep to tell "never set" from
        // a stored empty array.
        return sharedPref.getString("log_types_to_keep", "[]");
    }

    /**
     * Checks if app has log types to keep setting in preferences
     */
    public boolean hasLogTypesToKeep()
    {
        SharedPreferences sharedPref = this.userPrefs();
        return sharedPref.contains("log_types_to_keep");
    }

    /**
     * Set generic string shared preference in common preferences
     */
    public boolean setCommonString(String key, String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Any key is accepted, including keys used by the typed accessors in the common file.
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * Get a generic string shared preference from common preferences
     */
    public String getCommonString(String key)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString(key, "");
    }

    /**
     * Time stamp for permanent periodic log type AppNetworkLog
     * @param time - time to save
     */
    public boolean setLastAppNetworkLogTime(long time)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_app_network_log_time", time);
        return editor.commit();
    }

    /**
     * Returns time stamp for permanent periodic log type AppNetworkLog
     */
    public long getLastAppNetworkLogTime()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Unlike the other last-log times, this one lives in common preferences and defaults to -1
        // rather than 0.
        return sharedPref.getLong("last_app_network_log_time", -1);
    }

    /**
     * Sets auto login done flag in shared preferences
     */
    public boolean setAutoLoginDone(boolean done)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("auto_login_done", done);
        return editor.commit();
    }

    /**
     * Gets auto login done flag in shared preferences
     */
    public boolean isAutoLoginDone()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("auto_login_done", false);
    }

    /**
     * Sets last best location in shared preferences
     */
    public boolean setLastKnownBestLocation(String location)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("field_name_last_know_best_location", location);
        return editor.commit();
    }

    /**
     * Get last best location from shared preferences
     */
    public String getLastKnownBestLocation()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString("field_name_last_know_best_location", "");
    }

    /**
     * Persist date check count in shared preferences
     */
    public boolean setDateCheckCount(int count)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("field_name_date_check_count", count);
        return editor.commit();
    }

    /**
     * Get date check count from shared preferences
     */
    public int getDateCheckCount()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // -1 when never set.
        return sharedPref.getInt("field_name_date_check_count", -1);
    }

    public String getWorkSessionId()
    {
        // Null when never set.
        return this.commonPrefs().getString("work_session_id", null);
    }

    public boolean setWorkSessionId(String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("work_session_id", value);
        return editor.commit();
    }

    public String getTravelSessionId()
    {
        return this.commonPrefs().getString("travel_session_id", null);
    }

    public boolean setTravelSessionId(String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("travel_session_id", value);
        return editor.commit();
    }

    public boolean setWorkSessionTimestamp(Long time)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        if (time == null) {
            // Removing the key makes getWorkSessionTimestamp return null.
            editor.remove("work_session_timestamp");
        } else {
            editor.putLong("work_session_timestamp", time);
        }
        return editor.commit();
    }

    public Long getWorkSessionTimestamp()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        if (sharedPref.contains("work_session_timestamp")) {
            // The default 0 is unused, because the key exists at this point. Null means no
            // timestamp is stored.
            return sharedPref.getLong("work_session_timestamp", 0);
        }
        return null;
    }

    public boolean setTravelSessionTimestamp(Long value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        if (value == null) {
            // Removing the key makes getTravelSessionTimestamp return null.
            editor.remove("travel_session_timestamp");
        } else {
            editor.putLong("travel_session_timestamp", value);
        }
        return editor.commit();
    }

    public Long getTravelSessionTimestamp()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        if (sharedPref.contains("travel_session_timestamp")) {
            // The default 0 is unused, because the key exists at this point. Null means no
            // timestamp is stored.
            return sharedPref.getLong("travel_session_timestamp", 0);
        }
        return null;
    }

    public boolean setJobJson(String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("job_json", value);
        return editor.commit();
    }

    public String getJobJson()
    {
        // Null when never set.
        return this.commonPrefs().getString("job_json", null);
    }

    public boolean setTravelJobJson(String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("travel_job_json", value);
        return editor.commit();
    }

    public String getTravelJobJson()
    {
        return this.commonPrefs().getString("travel_job_json", null);
    }

    /*
     * Permission Grant States
     */

    public JSONArray getCurrentPermissionGrantStates()
    {
        // Order follows HashSet iteration and is unspecified. Entries that fail to parse are
        // skipped, so the array can be shorter than the stored set.
        Set<String> stringSet = this.commonPrefs().getStringSet("current_permission_grant_states", new HashSet<String>());
        JSONArray array = new JSONArray();
        for (String item: stringSet) {
            try {
                array.put(new JSONObject(item));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return array;
    }

    public boolean addPermissionGrantState(JSONObject json)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> stringSet = new HashSet<String>(sharedPref.getStringSet("current_permission_grant_states", new HashSet<String>()));
        // The set removes duplicates by exact text only. Two objects with the same content but
        // different serialization are kept as two entries.
        stringSet.add(json.toString());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("current_permission_grant_states", stringSet);
        return editor.commit();
    }

    public boolean removePermissionGrantState(JSONObject json)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> stringSet = new HashSet<String>(sharedPref.getStringSet("current_permission_grant_states", new HashSet<String>()));
        // An entry that fails to parse is logged and kept in the set.
        for (String item: stringSet) {
            try {
                JSONObject itemJson = new JSONObject(item);
                // Entries are matched with AppUtils.isSameJson on the parsed objects, not by the
                // stored text, so the argument need not serialize to the same string as the entry.
                if (!AppUtils.isSameJson(itemJson, json)) {
                    continue;
                }
                // Break straight after the remove. Removing from a HashSet inside a for-each and
                // then going on iterating would throw ConcurrentModificationException. It also
                // means only the first matching entry is dropped.
                stringSet.remove(item);
                break;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("current_permission_grant_states", stringSet);
        return editor.commit();
    }

    /*
     * Removed System Apps
     */

    public boolean addRemovedSystemApp(String packageName)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> stringSet = new HashSet<String>(sharedPref.getStringSet("current_removed_system_apps", new HashSet<String>()));
        // Adding a package name that is already present leaves the set unchanged, but the commit
        // still happens.
        stringSet.add(packageName);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("current_removed_system_apps", stringSet);
        return editor.commit();
    }

    public Set<String> getRemovedSystemApps()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // The set comes straight from SharedPreferences and callers must not modify it.
        // addRemovedSystemApp copies it before changing it.
        return sharedPref.getStringSet("current_removed_system_apps", new HashSet<String>());
    }

    /*
     * Hidden System Apps
     */

    public boolean setHiddenApps(Set<String> packageNames)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        // The set is stored as given. Passing null removes the key, so getHiddenApps returns null
        // again.
        editor.putStringSet("hidden_apps", packageNames);
        return editor.commit();
    }

    public Set<String> getHiddenApps()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        // Returns null when never set, unlike getRemovedSystemApps, which returns an empty set.
        return sharedPref.getStringSet("hidden_apps", null);
    }

    /*
     * Google Play Account Settings
     */

    public boolean isGooglePlayAccountAdded()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("google_play_account_added", false);
    }

    public boolean setGooglePlayAccountAdded(boolean value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("google_play_account_added", value);
        return editor.commit();
    }

    /*
     * Android Enterprise
     */

    public boolean setAndroidEnterpriseAuthToken(String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("android_enterprise_auth_token", value);
        return editor.commit();
    }

    public String getAndroidEnterpriseAuthToken()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString("android_enterprise_auth_token", null);
    }

    public boolean setAndroidEnterpriseEnvSetupCompleted(boolean value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("android_enterprise_env_setup_completed", value);
        return editor.commit();
    }

    public boolean isAndroidEnterpriseEnvSetupCompleted()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("android_enterprise_env_setup_completed", false);
    }

    public boolean setAndroidEnterpriseUserId(String value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("android_enterprise_user_id", value);
        return editor.commit();
    }

    public String getAndroidEnterpriseUserId()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getString("android_enterprise_user_id", null);
    }

    /*
     * Initial Login Completed
     */

    public boolean setInitialLoginCompleted(boolean value)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("initial_login_completed", value);
        return editor.commit();
    }

    public boolean isInitialLoginCompleted()
    {
        SharedPreferences sharedPref = this.commonPrefs();
        return sharedPref.getBoolean("initial_login_completed", false);
    }

    /**
     * Append a string to debugging value in common preferences
     */
    public boolean appendDebuggingValue(String debuggingValue)
    {
        SharedPreferences sharedPref = this.commonPrefs();
        SharedPreferences.Editor editor = sharedPref.edit();
        String value = sharedPref.getString("debugging_value", "");
        // Each call adds a separator first: "" becomes " - a", then " - a - b".
        value += " - " + debuggingValue;
        editor.putString("debugging_value", value);
        return editor.commit();
    }

    private int getDefaultOfflineTime()
    {
        // 3600 * 72 = 259200.
        return 3600 * 72;
    }

    // Names the device managers use for the preferences above.

    public JSONObject getExchangeConfig()
    {
        return getCurrentExchangeConfig();
    }

    public boolean setExchangeConfig(JSONObject config)
    {
        return saveCurrentExchangeConfig(config);
    }

    public JSONArray getPermissionGrants()
    {
        return getCurrentPermissionGrantStates();
    }

    public boolean addPermissionGrant(JSONObject json)
    {
        return addPermissionGrantState(json);
    }

    public boolean removePermissionGrant(JSONObject json)
    {
        return removePermissionGrantState(json);
    }

    public String getKioskPolicy()
    {
        return getLastKioskModeData();
    }

    public boolean setKioskPolicy(String policy)
    {
        return setLastKioskModeData(policy);
    }

    /**
     * The kiosk is not re-applied while the device is locked out.
     */
    public boolean isKioskSuspended()
    {
        return isLockedOutDevice();
    }

    /**
     * No forced-login lock while a user is signed in.
     */
    public boolean isLoginCheckDisabled()
    {
        return hasCredentials();
    }

    public String getVpnName()
    {
        return getVpnProfileName();
    }

    public boolean setVpnName(String name)
    {
        return setVpnProfileName(name);
    }

    public boolean setVpnServer(String server)
    {
        return setVpnServerName(server);
    }
}
