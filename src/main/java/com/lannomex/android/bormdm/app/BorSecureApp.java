/*
 * Starts the app process. When AndroidHelper reports the app as active, it sets up preferences and
 * logging. Outside the ACRA reporting process it also configures crash reporting with device
 * details, applies PRNGFixes, enforces the enterprise lock, applies policies on a background
 * thread, starts services and jobs, and registers runtime receivers for airplane mode, screen,
 * user presence, connectivity, location, storage and SIM changes. Stetho is enabled only when the
 * server is not one of the two URLs listed in isOfficialServer. The class also holds the current
 * activity for other code to read.
 */
package com.lannomex.android.bormdm.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lannomex.android.bormdm.app.account.DeviceAccount;
import com.lannomex.android.bormdm.app.crypto.PRNGFixes;
import com.lannomex.android.bormdm.app.location.LocationProviderStateReceiver;
import com.lannomex.android.bormdm.app.management.app.AppEnabler;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityReceiver;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.device.ExternalStorageReceiver;
import com.lannomex.android.bormdm.app.management.device.SystemDeviceManager;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.receivers.ScreenOnReceiver;
import com.lannomex.android.bormdm.app.receivers.SimChangedReceiver;
import com.lannomex.android.bormdm.app.receivers.UserPresentReceiver;
import com.facebook.stetho.Stetho;

import de.iotiq.android.gbs.R;

import java.io.FileInputStream;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are shown to the user as a toast and sent as JSON by HTTP PUT, with basic
 * authentication, to the form URI. Build details come from AppBuildConfig.
 */
@ReportsCrashes(mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text, httpMethod = HttpSender.Method.PUT, reportType = HttpSender.Type.JSON, formUri = "https://vendor.example/acra/acra-mdm/_design/acra-storage/_update/report", formUriBasicAuthLogin = "mdm-reporter", formUriBasicAuthPassword = "YOUR_ACRA_PASSWORD", buildConfigClass = AppBuildConfig.class)
public class BorSecureApp extends Application {

    private PrefManager settings;
    private AndroidHelper appState;
    /**
     * Changed only through the getter and setter below, and null until some other code sets it.
     */
    private Activity currentActivity = null;

    /**
     * Runs only for non-operator builds and needs settings to be set first, which onCreate does.
     * Each custom field is added only when it is non-null and, for strings, non-empty. IMEI and
     * phone number are read only when DeviceAccount reports phone-state access. Any exception is
     * logged, so a setup failure never stops onCreate.
     */
    @SuppressLint("HardwareIds")
    private void initAcra() {
        try {
            OperatorConfig operatorConfig = new OperatorConfig();
            if (!operatorConfig.isOperatorSpecific()) {
                ACRA.init(this);
                String serverUrl = AppUtils.getServerUrl(getApplicationContext());
                String username = this.settings.getUserName();
                String imei = null;
                String phoneNum = null;
                DeviceAccount deviceAccount = new DeviceAccount(this);
                if (deviceAccount.canReadPhoneState()) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    imei = telephonyManager.getDeviceId();
                    phoneNum = telephonyManager.getLine1Number();
                }

                ConnectivityController connectivityController = new ConnectivityController(this);
                String wifiName = connectivityController.getWifiSsid();

                if (serverUrl != null) ACRA.getErrorReporter().putCustomData("server_url", serverUrl);
                if (username != null && !username.isEmpty())
                    ACRA.getErrorReporter().putCustomData("username", username);
                if (imei != null && !imei.isEmpty())
                    ACRA.getErrorReporter().putCustomData("imei", imei);
                if (wifiName != null && !wifiName.isEmpty()) {
                    // Removes all double quotes, so a value such as "\"Office\"" is stored as
                    // Office.
                    wifiName = wifiName.replaceAll("\"", "");
                    ACRA.getErrorReporter().putCustomData("wifi", wifiName);
                }
                if (phoneNum != null && !phoneNum.isEmpty())
                    ACRA.getErrorReporter().putCustomData("phone", phoneNum);
                ACRA.getErrorReporter().putCustomData("flavor", operatorConfig.getOperatorName());
            }
        } catch (Exception ex) {
            AppLogger.error("BorSecureApp", "Unexpected error", ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appState = new AndroidHelper(this);
        // When the app is inactive, nothing else runs here and settings stays null.
        if (this.appState.isActive()) {
            this.settings = new PrefManager(this);
            initLogger();
            // In the ACRA process only logging is set up, so receivers, services and policies are
            // not started a second time in that process.
            if (!isAcraProcess()) {
                initAcra();
                AppLogger.info("BorSecureApp", "VendorMdm is started.");
                PRNGFixes.apply();
                initRegisters();
                if (!isOfficialServer()) {
                    Stetho.initializeWithDefaults(this);
                }
            }
        }
    }

    private boolean isOfficialServer() {
        boolean isOfficialServer = false;
        try {
            OperatorConfig operatorConfig = new OperatorConfig();
            if (operatorConfig.isOperatorSpecific()) return true;
            String url = this.settings.getServerUrl();
            if (url != null) {
                if (url.equals("https://vendor.example") || url.equals("https://mean.vendor.example")) {
                    isOfficialServer = true;
                }
            }
        } catch (Exception ex) {
            AppLogger.error("BorSecureApp", "Unexpected error", ex);
            return false;
        }
        return isOfficialServer;
    }

    // ACRA sends reports from its own process, whose name ends with ":acra".
    public static boolean isAcraProcess() {
        // A null process name, from an unreadable /proc/self/cmdline, counts as the main process.
        String processName = currentProcessName();
        AppLogger.error("BorSecureApp", "Process name: " + processName);
        if (processName == null || !processName.endsWith(":acra")) {
            return false;
        }
        return true;
    }

    /**
     * /proc/self/cmdline ends in a NUL byte, and trim drops it because trim removes characters up
     * to U+0020. Any read error gives null.
     */
    private static String currentProcessName() {
        try {
            IOUtil ioUtil = new IOUtil();
            return ioUtil.readStreamAsString(new FileInputStream("/proc/self/cmdline")).trim();
        } catch (Exception e) {
            return null;
        }
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * The steps run in order inside one try, so an exception from the PolicyManager constructor,
     * startServices, scheduleJobs or handleDozeMode skips every later step; the register helpers
     * catch their own errors. Jobs need API 21. Doze handling needs API 23 and the log-send
     * setting. The connectivity, location and storage receivers need API 24, and the SIM receiver
     * needs API 28.
     */
    private void initRegisters() {
        try {
            checkEnterpriseLock(this);
            applyPolicies();
            AppUtils.startServices(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppUtils.scheduleJobs(this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.settings.isLogSendDozeMode()) {
                AppUtils.handleDozeMode(this);
            }
            registerAirplaneModeReceiver();
            registerScreenOnReceiver();
            registerUserPresentReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                registerConnectivityReceiver();
                registerLocationReceiver();
                registerExternalStorageReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    registerSimChangeReceiver();
                }
            }
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At initializing the registers : " + e.getMessage());
        }
    }

    /**
     * Locks the device to this app only when the restriction manager supports hiding apps. Any
     * failure is logged and startup continues.
     */
    private void checkEnterpriseLock(Context context) {
        try {
            AppEnabler appEnabler = ManagementFactory.getInstance().getAppRestrictionManager(context);
            if (appEnabler.isAppHidingSupported()) {
                appEnabler.lockToOwnApp();
            }
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At checkAndroidEnterpriseLock : " + e.getMessage());
        }
    }

    /**
     * The PolicyManager is built on the calling thread, but applyPolicies(true) runs on a new
     * thread, so startup does not wait for it. Failures there are logged and reported through
     * AppUtils.
     */
    private void applyPolicies() {
        final PolicyManager policyManager = new PolicyManager(this);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    policyManager.applyPolicies(true);
                } catch (Exception e) {
                    AppLogger.error("BorSecureApp", "At apply policies: " + e.getMessage(), e);
                    AppUtils.reportException(e, BorSecureApp.this);
                }
            }
        }).start();
    }

    private void registerAirplaneModeReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
            registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts only when the app is active, airplane mode was switched on and policy
                    // forbids it. Only a SystemDeviceManager can turn it back off; with any other
                    // manager it stays on.
                    if (new AndroidHelper(context).isActive()) {
                        if (intent.getBooleanExtra("state", false) && !DeviceSettingsManager.isAirplaneModeAllowed()) {
                            DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
                            if (deviceManager instanceof SystemDeviceManager) {
                                ((SystemDeviceManager) deviceManager).turnAirplaneModeOff();
                            }
                        }
                    }
                }
            }, intentFilter);
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerAirplaneModeReceiver : " + e.getMessage());
        }
    }

    private void registerLocationReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
            registerReceiver(new LocationProviderStateReceiver(), intentFilter);
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerLocationProvider : ", e);
        }
    }

    private void registerConnectivityReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(new ConnectivityReceiver(), intentFilter);
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerConnectivityActionReceiver", e);
        }
    }

    private void registerExternalStorageReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_EJECT");
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            // Media broadcasts carry a file URI, and a filter without a data scheme would not
            // match intents that have data.
            intentFilter.addDataScheme("file");
            registerReceiver(new ExternalStorageReceiver(), intentFilter);
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerExternalStorageReceiver", e);
        }
    }

    private void registerSimChangeReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
            intentFilter.addAction("android.intent.action.ANY_DATA_STATE");
            intentFilter.addAction("android.intent.action.BOOT_COMPLETED");
            registerReceiver(new SimChangedReceiver(), intentFilter);
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerSimStateChangeReceiver", e);
        }
    }

    private void registerScreenOnReceiver() {
        try {
            // Like the other receivers registered here, this one is never unregistered and lives
            // as long as the process.
            registerReceiver(new ScreenOnReceiver(), new IntentFilter("android.intent.action.SCREEN_ON"));
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerScreenOnReceiver ", e);
        }
    }

    private void registerUserPresentReceiver() {
        try {
            registerReceiver(new UserPresentReceiver(), new IntentFilter("android.intent.action.USER_PRESENT"));
        } catch (Exception e) {
            AppLogger.error("BorSecureApp", "At registerUserPresentReceiver ", e);
        }
    }

    private void initLogger() {
        // If AppLogger cannot be initialized it may not work, so the error goes straight to
        // android.util.Log.
        try {
            AppLogger.init(getApplicationContext());
        } catch (Exception e) {
            Log.e("BorSecureApp", "Unexpected error", e);
        }
    }
}
