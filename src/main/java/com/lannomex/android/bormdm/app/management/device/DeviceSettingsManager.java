package com.lannomex.android.bormdm.app.management.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SingleAppManager;
import com.lannomex.android.bormdm.app.account.DeviceAccount;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Device control for an app without special rights, and the root of the device manager classes.
 * A policy the app cannot enforce here throws NotSupportedException (or returns false where the
 * callers take no exception); subclasses for device owners, system apps and Samsung devices
 * override what they can do.
 * <p/>
 * The radio and GPS policy states are kept statically for ConnectivityController and
 * LocationProviderStateReceiver: 0 forced off, 1 allowed (default), 2 allowed and forced on.
 */
public class DeviceSettingsManager {

    private static final String TAG = "DeviceSettingsManager";

    protected static int wifiState = 1;
    protected static int mobileDataState = 1;
    protected static int bluetoothState = 1;
    protected static int gpsState = 1;
    /**
     * Airplane mode allowed.
     */
    protected static boolean airplaneModeAllowed = true;

    protected Context context;
    protected PrefManager prefs;
    /**
     * Radio, airplane mode and location switches of the API level.
     */
    protected DeviceFeatureManager featureManager;
    protected DeviceAccount deviceAccount;

    public DeviceSettingsManager(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
        this.featureManager = ManagementFactory.getInstance().getDeviceFeatureManager(context);
    }

    public static int getWifiState() {
        return wifiState;
    }

    public static int getMobileDataState() {
        return mobileDataState;
    }

    public static int getBluetoothState() {
        return bluetoothState;
    }

    /**
     * 2 means location must be switched on whenever it goes off.
     */
    public static int getGpsState() {
        return gpsState;
    }

    /**
     * False when airplane mode is not allowed.
     */
    public static boolean isAirplaneModeAllowed() {
        return airplaneModeAllowed;
    }

    protected List<String> toStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    // ---- radio and location switches ----

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public boolean setWifiEnabled(boolean enabled) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.setWifiEnabled(enabled);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at setWifiEnabled: " + e.getMessage());
        }
        return false;
    }

    public boolean setMobileDataEnabled(boolean enabled) {
        return featureManager.setMobileData(enabled);
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public boolean setBluetoothEnabled(boolean enabled) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
            return enabled ? adapter.enable() : adapter.disable();
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at setBluetoothEnabled: " + e.getMessage());
        }
        return false;
    }

    /**
     * Switches location (GPS) on or off.
     */
    public boolean setGpsEnabled(boolean enabled) {
        return featureManager.setGpsEnabled(enabled);
    }

    /**
     * Status bar and other device controls while the device is locked in kiosk mode; only a device
     * owner (API 23) can do this here.
     */
    protected void allowDeviceControls(boolean allow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null && dpm.isDeviceOwnerApp(context.getPackageName())) {
                dpm.setStatusBarDisabled(new ComponentName(context, MdmDeviceAdmin.class), !allow);
                return;
            }
        }
        AppLogger.debugOnly(TAG, "allowDeviceControls is not supported for this device");
    }

    // ---- tri-state radio and GPS policies ----

    public boolean setWifiState(Integer policyCode) {
        wifiState = policyCode == null ? 1 : policyCode;
        return applyState(wifiState, "wifi");
    }

    public boolean setMobileDataState(Integer policyCode) {
        mobileDataState = policyCode == null ? 1 : policyCode;
        return applyState(mobileDataState, "mobile");
    }

    public boolean setBluetoothState(Integer policyCode) {
        bluetoothState = policyCode == null ? 1 : policyCode;
        return applyState(bluetoothState, "bluetooth");
    }

    /**
     * GPS tri-state; 2 switches location on now, and LocationProviderStateReceiver keeps it on.
     */
    public boolean setGpsState(Integer policyCode) throws NotSupportedException {
        gpsState = policyCode == null ? 1 : policyCode;
        return applyState(gpsState, "gps");
    }

    /**
     * 0 switches the radio off, 2 on, 1 leaves it as the user set it; false when the switch fails
     * or the code is unknown.
     */
    private boolean applyState(int state, String radio) {
        boolean enable = state == 2;
        if (state == 1) {
            return true;
        }
        if (state != 0 && state != 2) {
            return false;
        }
        switch (radio) {
            case "wifi":
                return setWifiEnabled(enable);
            case "mobile":
                return setMobileDataEnabled(enable);
            case "bluetooth":
                return setBluetoothEnabled(enable);
            default:
                return setGpsEnabled(enable);
        }
    }

    // ---- policies this app cannot enforce without device owner, system or vendor rights ----

    public boolean setMicrophoneAllowed(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setExternalStorageAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setUsbAllowed(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setUsbDebuggingAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDefaultPermissionPolicy(Integer policy) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setPermissionGrantStates(List<String> grantStates) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setMinWifiSecurity(String securityName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAdminRemovable(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setFactoryResetAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setFirmwareRecoveryAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setOnlySecureVpnAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setSettingsChangesAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAndroidUpdatesAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setWifiConfigAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setCallsAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setMobileNetworkAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setNonMarketAppsAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setTetheringAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setMockLocationAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDeveloperModeAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDataSavingAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDateTimeChangeAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setSBeamAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAndroidBeamAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setWifiDirectAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAutoTimeEnabled(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setWallpaperChangeAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setPowerSavingModeAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setScreenCaptureAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setWifiStatisticsEnabled(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setDataCallStatisticsEnabled(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean resetPassword(String password) throws NotSupportedException {
        return featureManager.resetPassword(password);
    }

    public boolean removeVpnProfile() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setVpnProfile(String name, String server, String sharedSecret, String username, String password)
            throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean isTetheringAllowed() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean isDateTimeChangeAllowed() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setAirplaneModeAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setRoamingVoiceCallsAllowed(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setDataRoamingAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setRoamingSyncAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setScreenShareEnabled(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setScreenShareEnabled(boolean enabled, QuickSupportParams params) throws NotSupportedException {
        ManagementFactory.getInstance().getDeviceFeatureManager(context).setScreenSharing(enabled, params);
    }

    /**
     * Applies the Samsung kiosk policy JSON; a kiosk needs vendor or device owner rights.
     */
    public void applyKioskMode(String kioskPolicy, boolean singleApp) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Sets the lock task packages.
     */
    public void applyLockTaskPackages(String... packages) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setLockTaskPackages(String[] packages) throws NotSupportedException {
        applyLockTaskPackages(packages);
    }

    /**
     * Restarts the kiosk.
     */
    public void refreshKiosk() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void handleLockTaskExit() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Unlocks after the forced login.
     */
    public void unlockAfterLogin() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void rebootDevice() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void shutdownDevice() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Removes the Exchange account.
     */
    public void removeExchangeAccount() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Adds the Exchange account of the JSON.
     */
    public void addExchangeAccount(JSONObject config) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Sets the system date and time (ms).
     */
    public void setSystemTime(long time) throws NotSupportedException {
        throw new NotSupportedException();
    }

    // ---- kiosk ----

    /**
     * True while the device is in lock task (kiosk) mode.
     */
    @SuppressWarnings("deprecation")
    public boolean isKioskModeActive() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return am.isInLockTaskMode();
    }

    /**
     * Applies the kiosk policy JSON; without kiosk support only the policy is kept.
     */
    public void startKiosk(String kioskPolicy) {
        AppLogger.debugOnly(TAG, "Kiosk mode is not supported for this device");
        prefs.setLastKioskModeData(kioskPolicy);
    }

    /**
     * Leaves kiosk mode: the kiosk launcher is switched off.
     */
    public void stopKiosk() {
        new KioskLauncher().disableKioskActivity(context);
    }

    /**
     * Applies the stored kiosk policy again.
     */
    public void reapplyKiosk() {
        String kioskPolicy = prefs.getLastKioskModeData();
        if (kioskPolicy != null && !kioskPolicy.isEmpty()) {
            startKiosk(kioskPolicy);
        }
    }

    /**
     * The person left the kiosk with its password.
     */
    public void exitKiosk() {
        stopKiosk();
    }

    /**
     * Apps allowed while the device is locked to the kiosk: the first one becomes the locked app.
     */
    public void setAppWhitelist(List<String> allowedApps) {
        if (allowedApps == null || allowedApps.isEmpty()) {
            new SingleAppManager(context).disableSingleApp();
        } else {
            new SingleAppManager(context).enableSingleApp(allowedApps.get(0), false);
        }
    }

    /**
     * Lifts the app limits of the kiosk.
     */
    public void liftKioskAppLimits() {
        new SingleAppManager(context).disableSingleApp();
    }

    /**
     * Locks the device to this app's lock screen; with a password the person can unlock it
     * (LockedOutDeviceActivity).
     */
    public void lockDeviceWithKiosk(boolean withPassword) {
        prefs.setLockedOutDevice(true);
        new SingleAppManager(context).enableSingleApp(context.getPackageName(), withPassword);
    }

    /**
     * Unlock by the server.
     */
    public void unlockDeviceKiosk() {
        unlockDevice();
    }

    /**
     * Unlock by the person (password checked by the caller).
     */
    public void unlockDevice() {
        prefs.setLockedOutDevice(false);
        prefs.setUnlockPassword(-1);
        new SingleAppManager(context).disableSingleApp();
    }

    /**
     * Forced login: keeps asking for the login while no user is signed in.
     */
    public void setForceLogin(boolean forceLogin) {
        if (forceLogin && !prefs.hasCredentials()) {
            lockForLogin();
        }
    }

    /**
     * Shows the login screen for the forced login.
     */
    public void lockForLogin() {
        Intent intent = new Intent(context, EnrollmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // ---- device admin policies ----

    public void setCameraAllowed(boolean allowed) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        if (dpm != null && dpm.isAdminActive(admin)) {
            dpm.setCameraDisabled(admin, !allowed);
        }
    }

    public void requireDeviceEncryption(boolean required) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        if (dpm != null && dpm.isAdminActive(admin)) {
            dpm.setStorageEncryption(admin, required);
        }
    }

    // ---- screen and sound ----

    /**
     * percent 0-100. exact sets it; otherwise only a lower brightness is raised to it.
     */
    public void setScreenBrightness(Context context, int percent, boolean manualMode, boolean exact) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            AppLogger.warn(TAG, "No permission to write the screen brightness");
            return;
        }
        int target = Math.max(0, Math.min(255, percent * 255 / 100));
        try {
            if (manualMode) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            int current = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
            if (exact || current < target) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, target);
            }
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at setScreenBrightness: " + e.getMessage());
        }
    }

    /**
     * percent 0-100 of each stream's maximum. exact sets every stream; otherwise only lower
     * volumes are raised.
     */
    public void setAllStreamVolumes(Context context, int percent, boolean exact) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
        for (int stream : streams) {
            int target = audioManager.getStreamMaxVolume(stream) * Math.max(0, Math.min(100, percent)) / 100;
            try {
                if (exact || audioManager.getStreamVolume(stream) < target) {
                    audioManager.setStreamVolume(stream, target, 0);
                }
            } catch (SecurityException e) {
                // Do-not-disturb access is needed to change some streams.
                AppLogger.warn(TAG, "Cannot set volume of stream " + stream + ": " + e.getMessage());
            }
        }
    }

    public void raiseAllStreamVolumes(Context context, int percent) {
        setAllStreamVolumes(context, percent, false);
    }

    // ---- server settings ----

    /**
     * Server "settings" JSON; nothing on a plain device needs it beyond what the subclasses apply.
     */
    public boolean checkPolicyJson(JSONObject settings) {
        return settings != null;
    }

    /**
     * Server "vpn" JSON; a VPN profile needs vendor rights.
     */
    public boolean applyVpnSettings(JSONObject vpnSettings) {
        AppLogger.debugOnly(TAG, "VPN configuration is not supported for this device");
        return false;
    }

    // ---- traffic counters (bytes since boot) ----

    public long getBytesReceivedWifi() {
        return Math.max(0, TrafficStats.getTotalRxBytes() - Math.max(0, TrafficStats.getMobileRxBytes()));
    }

    public long getBytesSentWifi() {
        return Math.max(0, TrafficStats.getTotalTxBytes() - Math.max(0, TrafficStats.getMobileTxBytes()));
    }

    public long getBytesReceivedNetwork() {
        return Math.max(0, TrafficStats.getMobileRxBytes());
    }

    public long getBytesSentNetwork() {
        return Math.max(0, TrafficStats.getMobileTxBytes());
    }
}
