/*
 * Wraps one Context in device-side helpers for a device-management agent: device identity and JWT
 * selection, package and foreground-app queries, help and store links, notifications, log upload,
 * location polling, work-account setup and the reset of agent state on logout. PrefManager and the
 * manager objects are created lazily, so a method either creates prefs itself or relies on a
 * caller that did. The device id and the call listener are static and shared by every instance.
 * resetAgentState drives logout through policies, logs, server logout, work accounts, credentials
 * and broadcasts. The work-account flow removes accounts, then adds one, then reports the Android
 * ID on a background thread.
 */
package com.lannomex.android.bormdm.app;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.PermissionsActivity;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentClient2;
import com.lannomex.android.bormdm.app.enrollment.GcmRegIdUpdateRequest;
import com.lannomex.android.bormdm.app.enrollment.GooglePlayDeviceIdUpdateRequest;
import com.lannomex.android.bormdm.app.license.LicenseChecker;
import com.lannomex.android.bormdm.app.location.LocationController;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.call.CallStateListener;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityChecker;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.email.EmailManager;
import com.lannomex.android.bormdm.app.management.filesending.FileSendClient;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.log.LogSendTask;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.handlers.CollectDebugLogsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.WipeAgentDataHandler;
import com.lannomex.android.bormdm.app.queue.QueueManager;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;

import de.iotiq.android.gbs.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AndroidHelper {

    /**
     * Static, so it is shared by every instance for the life of the process. It stays null until
     * getUdid gets a value, so a failed lookup is retried on the next call.
     */
    private static String cachedUdid;
    private final Context context;
    /**
     * Read from the default locale once, then reused by buildHelpUrl and isTurkish, so a locale
     * change after the first read is not seen by this instance.
     */
    private String language;
    /**
     * Screen diagonal in inches. The value -1 means not measured yet, so buildHelpUrl measures it
     * only on its first call.
     */
    private double screenInches = -1d;
    /**
     * Most methods create this on demand before reading it. The inner callbacks and
     * sendNewGooglePlayDeviceId use the field directly, so it must already be set when they run.
     */
    private PrefManager prefs;
    private PolicyManager policyManager;
    private EmailManager emailManager;
    private DeviceStateReporter logManager;
    private EnrollmentClient2 enrollmentClient;
    private LocationController locationHandler;
    private LogSendTask logSender;
    /**
     * Static, so every instance shares one listener object and repeated startCallListener calls
     * re-register that same object instead of adding new ones.
     */
    private static CallStateListener callListener;

    private LogWriter logHelper;
    private WipeAgentDataHandler wipeHandler;

    /**
     * Both branches place the file at getExternalFilesDir(parentFolder)/filename. From N an
     * explicit file URI is built under the external files root; below N the request's own helper
     * resolves the same folder.
     */
    public void setDownloadDestination(DownloadManager.Request request, String parentFolder, String filename) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setDestinationUri(Uri.fromFile(new File(context.getExternalFilesDir(null), parentFolder + "/" + filename)));
        } else {
            request.setDestinationInExternalFilesDir(context, parentFolder, filename);
        }
    }

    /**
     * Stores only the context; every other member is filled lazily, so construction does no
     * lookups.
     */
    public AndroidHelper(Context aContext) {
        context = aContext;
    }

    /**
     * Returns true unless the app runs under the variant package name checked below and the base
     * agent package has a launcher entry; in that case it returns false. Any exception is logged
     * and leaves the result true.
     */
    public boolean isActive() {
        boolean active = true;
        try {
            if (isSamsungBuild()) {
                PackageManager packageManager = context.getPackageManager();
                active = !isAppLaunchable(packageManager);
            }
        } catch (Exception e) {
            Log.e("AndroidHelper", "Unexpected error in isActive", e);
        }
        return active;
    }

    /**
     * A network that is still connecting counts as connected. With no active network,
     * getActiveNetworkInfo yields null and the result is false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return (info != null && info.isConnectedOrConnecting());
    }

    /**
     * An app counts as installed only if it has a launch intent, so an installed package without a
     * launcher activity yields false. The VoIP check below works the same way.
     */
    public boolean isMessagingAppInstalled() {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.lannomex.android.bormessaging");
        return intent != null;
    }

    public boolean isVoipAppInstalled() {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.lannomex.android.borsecurevoip");
        return intent != null;
    }

    /**
     * Checks the base agent package rather than the running one; only isActive uses it.
     */
    private boolean isAppLaunchable(PackageManager packageManager) {
        Intent intent = packageManager.getLaunchIntentForPackage("com.lannomex.android.bormdm.app");
        return intent != null;
    }

    private boolean isSamsungBuild() {
        return "com.lannomex.android.bormdm.app.samsung".equals(context.getPackageName());
    }

    /**
     * If the PackageManager query throws for any reason, the names come from the shell package
     * list instead, so callers get a list (possibly empty) rather than an exception.
     */
    public List<String> getInstalledPackageNames(boolean includeSystemApps) {
        try {
            return queryInstalledPackageNames(includeSystemApps);
        } catch (Exception mainMethodException) {
            return getAllPackageNamesFallback();
        }
    }

    private List<String> queryInstalledPackageNames(boolean includeSystemApps) throws Exception {
        // The flag only widens the query with disabled, uninstalled-with-data and
        // disabled-until-used entries. Nothing filters on FLAG_SYSTEM, so system apps appear in
        // both cases.
        final int listFlag = includeSystemApps
                ? PackageManager.GET_META_DATA | PackageManager.GET_DISABLED_COMPONENTS
                        | PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_UNTIL_USED_COMPONENTS
                : PackageManager.GET_META_DATA;
        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> packageList = pm.getInstalledApplications(listFlag);
        final List<String> packageNameList = new ArrayList<String>();
        for(ApplicationInfo applicationInfo : packageList){
            packageNameList.add(applicationInfo.packageName);
        }
        return packageNameList;
    }

    /**
     * Runs "pm list packages" and keeps the text after the first colon of each line, so
     * "package:com.example.app" gives "com.example.app". A line without a colon gives indexOf -1,
     * and substring(0) keeps the whole line. Errors are logged and the names read so far are
     * returned.
     */
    private List<String> getAllPackageNamesFallback() {
        List<String> packageNameList = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            Process packageList = Runtime.getRuntime().exec("pm list packages");
            bufferedReader = new BufferedReader(new InputStreamReader(packageList.getInputStream()));
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                packageNameList.add(readLine.substring(readLine.indexOf(':') +1));
            }
            // The wait comes only after the output is fully drained, so the child process cannot
            // stall on a full pipe.
            packageList.waitFor();
        } catch (Exception exception) {
            AppLogger.error("AndroidHelper", "Exception at getAllPackageNamesFallbackMethod", exception);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioException) {
                    AppLogger.error("AndroidHelper", "IOException at getAllPackageNamesFallbackMethod", ioException);
                }
            }
        }
        return packageNameList;
    }

    /**
     * Produces <server>/<relativeUrl>/<udid>?token=<jwt>. For relativeUrl "devices" that is
     * "<server>/devices/<udid>?token=…", with the token chosen by getJwtToken.
     */
    public String buildUrl(String relativeUrl) {
        String serverUrl = AppUtils.getServerUrl(this.context);
        return serverUrl + "/" + relativeUrl + "/" + this.getUdid() + "?token=" + this.getJwtToken();
    }

    /**
     * Lookup order: the stored or telephony IMEI from loadDeviceId, then the hardware serial when
     * that returns null. An empty result is not cached and "" is returned, so the next call tries
     * again. A non-null value stays cached in the static field.
     */
    public String getUdid() {
        if (cachedUdid == null) {
            cachedUdid = loadDeviceId();
            if (cachedUdid == null) {
                cachedUdid = readSerial();
            } else if ("".equals(cachedUdid)) {
                cachedUdid = null;
                return "";
            }
        }
        return cachedUdid;
    }

    /**
     * Below O the static SERIAL field is read. From O, Build.getSerial requires a permission the
     * app may lack, and the resulting SecurityException becomes a null return instead of
     * propagating.
     */
    private String readSerial() {
        String serial;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = android.os.Build.SERIAL;
        } else {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                return null;
            }
        }
        return serial;
    }

    /**
     *
     * @param type 0: "WP-" followed by 15 random digits
     *          1: 12 random digits
     *          other: empty string
     * @return the generated id
     */
    private String generateRandomId(int type) {
        Random r = new Random();

        StringBuilder imei = new StringBuilder();
        int length = 0;

        if (type == 0) {
            imei.append("WP-");
            length = "358240051111110".length();
        } else if (type == 1) {
            length = "358240051111110".length() - 3;
        }


        // Each digit is drawn independently from 0–9, so leading zeros can occur and the result
        // must be handled as a string, not a number.
        for (int i = 0; i < length; i++) {
            imei.append(r.nextInt(10));
        }
        return imei.toString();
    }

    /**
     * Returns the IMEI saved in prefs when it is non-empty. Otherwise it asks TelephonyManager; if
     * that is refused with a SecurityException, it substitutes 12 random digits. Any non-null
     * result is saved, so a random id is generated once and reused afterwards. A null from
     * getDeviceId is neither saved nor replaced.
     */
    @SuppressLint("HardwareIds")
    public String loadDeviceId() {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }

        String savedImei = this.prefs.getImei();

        if (savedImei != null && !savedImei.equals("")) {
            return savedImei;
        }
        String imei;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            try {
                imei = generateRandomId(1);
            } catch (Exception ex) {
                // Reached only if generating the random id itself throws. The empty string
                // returned here makes getUdid skip caching and retry on a later call.
                AppLogger.debugOnly("AndroidHelper", "Security exception while getting imei: " + e.getMessage());
                return "";
            }
        }
        if (imei != null) {
            this.prefs.setImei(imei);
        }
        return imei;
    }

    /**
     * Asks whether this package's MdmDeviceAdmin receiver is an active device admin. A missing
     * policy service counts as not active.
     */
    public boolean isDeviceAdminActive() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            return false;
        } else {
            ComponentName component = new ComponentName(this.context, MdmDeviceAdmin.class);
            return devicePolicyManager.isAdminActive(component);
        }
    }

    /**
     * Side effect: marks messaging as run in prefs before the JSON is built. "encryption" is true
     * when the server secure-messaging version is 1 or more; for example, 0 gives false. On a
     * JSONException the error is logged and the fields put so far are still returned.
     */
    public String getLoggedInInfo() {
        if (prefs == null) {
            prefs = new PrefManager(context);
        }
        prefs.setMessagingRun(true);
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", prefs.getUserName());
            if (prefs.getServerSecureMsgVer() >= 1) {
                obj.put("encryption", true);
            } else {
                obj.put("encryption", false);
            }
            obj.put("basic_messaging", true);
            obj.put("local_encryption", prefs.isMsgLocalEncryption());
            obj.put("udid", this.getUdid());
            obj.put("message_timeout", prefs.getTextMessageDeleteTimeout());
            obj.put("server_url", AppUtils.getServerUrl(context));
            obj.put("jwt", prefs.getJwtToken());
        } catch (JSONException e) {
            AppLogger.error("AndroidHelper", "JSONException at getLoggedInInfo");

        }
        return obj.toString();
    }

    /**
     * Sent with a receiver permission, so only apps holding that permission get the username and
     * the login JSON. resetAgentState calls this with an empty username after clearing
     * credentials.
     */
    public void broadcastLogin(Context context, String username) {
        Intent intent = new Intent("bormdm.intent.action.LOGIN");
        intent.putExtra("user_name", username);
        intent.putExtra("login_info", getLoggedInInfo());

        context.sendBroadcast(intent, "com.lannomex.android.bormdm.RECEIVE_LOGIN_UPDATES");
    }

    /**
     * Any URL starting with "http", so also https, is kept unchanged. Others are appended to the
     * server URL without a separator, so "/files/a" becomes "<server>/files/a".
     */
    public String resolveUrl(String url) {
        if (!url.startsWith("http")) {
            return AppUtils.getServerUrl(context) + url;
        }
        return url;
    }

    /**
     * DownloadManager.Request throws IllegalArgumentException for URIs whose scheme is not http or
     * https. That case returns null, so callers must check the result. The request is hidden from
     * the Downloads UI and titled with the downloading-file string.
     */
    public DownloadManager.Request createDownloadRequest(String url) {
        try {
            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
            downloadRequest.setVisibleInDownloadsUi(false);
            downloadRequest.setTitle(this.context.getString(R.string.notification_downloading_file));
            return downloadRequest;
        } catch (IllegalArgumentException e) {
            AppLogger.error("AndroidHelper", "IllegalArgumentException at createDownloadRequest", e);
            return null;
        }
    }

    /**
     * Opens the HTML help page in whatever app handles ACTION_VIEW for the URL. If no app handles
     * it, the failure is only logged.
     */
    public void openHelp(Activity activity) {
        try {
            String loadingUrl = buildHelpUrl(activity, false);

            Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadingUrl));
            helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(helpIntent);
        } catch (ActivityNotFoundException notFoundException) {
            AppLogger.error("AndroidHelper", "ActivityNotFoundException for action: " + Intent.ACTION_VIEW + " in " + "openHelp");
        }
    }

    /**
     * Like openHelp but links the PDF manual, whose URL does not depend on screen size.
     */
    public void openHelpPdf(Activity activity) {
        try {
            String loadingUrl = buildHelpUrl(activity, true);

            Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadingUrl));
            helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(helpIntent);
        } catch (ActivityNotFoundException notFoundException) {
            AppLogger.error("AndroidHelper", "ActivityNotFoundException for action: " + Intent.ACTION_VIEW + " in " + "openHelpPdf");
        }
    }


    /**
     * Start an activity which is referenced by the given intent action.
     * If no activity can be found to handle the action, this is only logged.
     */
    public void startActivityByAction(String intentAction) {
        // FLAG_ACTIVITY_NEW_TASK is required because context may be an application or service
        // context rather than an Activity.
        Intent intent = new Intent(intentAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            AppLogger.warn("AndroidHelper", "Staring " + intentAction + " DummyActivity, ActivityNotFoundException", anfe);
        }
    }

    /**
     * wInch and hInch come from raw pixel counts divided by the per-axis density. For example,
     * 1080×1920 px at 400 dpi gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) ≈ 5.51.
     */
    private double getScreenDiagonal(Activity activity) {
        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int wDp = dm.widthPixels;
        int hDp = dm.heightPixels;
        float wInch = wDp / dm.xdpi;
        float hInch = hDp / dm.ydpi;
        return Math.sqrt(Math.pow(wInch, 2) + Math.pow(hInch, 2));
    }

    /**
     * Builds <server>/doc/android/phone/<tr or en>/ followed by the file name. With isPdfView set
     * it is the PDF; otherwise combined.html for screens of 6 inches or more and index.html below.
     * With the 5.51-inch example and a German locale, the result ends in "/en/index.html". Screen
     * size and language are measured on the first call and then cached.
     */
    private String buildHelpUrl(Activity activity, boolean isPdfView) {
        if (screenInches < 0) {
            this.screenInches = getScreenDiagonal(activity);
        }
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }

        String url = this.getServerUrl(activity) + "/doc/android/phone/";
        url = url + ("tr".equals(language) ? "tr/" : "en/");
        if (isPdfView) {
            return url + "mobivisor.pdf";
        } else {
            url = url + (screenInches >= 6 ? "combined.html" : "index.html");
            return url;
        }
    }

    /**
     * Request the server url to load in menu Help menus. If it is null, the default server url is used
     *
     * @param activity: The activity context
     * @return The server url to load
     */
    private String getServerUrl(Activity activity) {
        // Only a null server URL triggers the fallback; any non-null value is returned unchanged.
        String url = AppUtils.getServerUrl(activity);
        if (url == null) {
            AppLogger.info("AndroidHelper", "Server url is null for help menu, so use the default one");
            return "http://server.example";
        }
        return url;
    }

    /**
     * Counterpart of broadcastLogin, with its own receiver permission and no extras.
     */
    public void broadcastLogout() {
        Intent intent = new Intent("bormdm.intent.action.LOGOUT");
        context.sendBroadcast(intent, "com.lannomex.android.bormdm.RECEIVE_LOGOUT_UPDATES");
    }

    /**
     * The lookup targets this app's own package. A NameNotFoundException is rethrown as an
     * unchecked RuntimeException; getVersionName below does the same.
     */
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, the web store page opens instead; if
     * that also has no handler, the failure is only logged.
     */
    public void openPlayStore(String pkg) {
        try {
            openMarketApp(pkg);
        } catch (ActivityNotFoundException e) {
            openPlayStoreInBrowser(pkg);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context such as the one
     * held here.
     */
    public Intent buildMarketIntent(String pkg) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    private void openMarketApp(String pkg) throws ActivityNotFoundException {
        context.startActivity(buildMarketIntent(pkg));
    }

    private void openPlayStoreInBrowser(String pkg) {
        // Fall back to the Play Store web page
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("AndroidHelper", "ActivityNotFoundException in openBrowserForPackage: " + e.getMessage());
        }
    }

    /**
     * Uses the user token first, then the no-user token, and otherwise returns null. Both getters
     * are dereferenced with isEmpty, so they must return non-null strings. When the no-user token
     * is used while the first-time flag is set, a debug-log collection starts on a new thread with
     * result sending off, and the flag is cleared so later calls skip it.
     */
    public String getJwtToken() {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }

        String token = this.prefs.getJwtToken();
        if (!token.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getJwtToken: Using user jwt token.");
            return token;
        }

        final String tempToken = this.prefs.getJwtNoUserToken();
        if (!tempToken.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getJwtToken: Using no-user jwt token.");
            if(prefs.isFirstTimeNoUser())
            {
                // A fresh PrefManager is read only to log whether each token is present, next to
                // the username.
                PrefManager freshPrefs = new PrefManager(context);
                AppLogger.warn("AndroidHelper", "username="+prefs.getUserName()+", hasJwtToken="+!TextUtils.isEmpty(freshPrefs.getJwtToken())+", hasNoUserToken="+!TextUtils.isEmpty(freshPrefs.getJwtNoUserToken()));
                Thread newThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            CollectDebugLogsHandler handle = new CollectDebugLogsHandler(context, new PushMessage("", "debug_logs"));
                            handle.setSendResult(false);
                            handle.run();
                        }
                        catch (Exception e)
                        {
                            AppLogger.wtf("AndroidHelper", "Exception", e);
                        }
                    }
                });
                newThread.start();
                // The flag is cleared right after the thread starts, without waiting, so log
                // collection runs alongside the caller's request.
                prefs.setFirstTimeNoUser(false);
            }
            return tempToken;
        }

        AppLogger.verbose("AndroidHelper", "getJwtToken: Cannot find any jwt token");

        return null;
    }

    // The temp token is also used for logout
    public String getTempJwtToken() {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }
        String token = this.prefs.getJwtToken();
        if (!token.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getTempJwtToken: Using user jwt token.");
            return token;
        }
        final String lastUserToken = this.prefs.getTempJwtToken();
        if (!lastUserToken.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getTempJwtToken: Using last-user jwt token.");
            return lastUserToken;
        }
        final String tempToken = this.prefs.getJwtNoUserToken();
        if (!tempToken.isEmpty()) {
            AppLogger.debug("AndroidHelper", "getTempJwtToken: Using no-user jwt token.");
            return tempToken;
        }

        AppLogger.verbose("AndroidHelper", "getTempJwtToken: Cannot find any jwt token");
        return null;
    }


    /**
     * Shares the cached language field with buildHelpUrl, so both read the same locale value.
     */
    public boolean isTurkish() {
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        return "tr".equals(language);
    }

    /**
     * initManagers must run first because enrollmentClient and prefs are used here and in the
     * callback. The request completes asynchronously through the Retrofit Callback. Success clears
     * the saved temp token; failure only logs the network error, HTTP status or message and keeps
     * the temp token.
     */
    public void logout() {
        initManagers();

        enrollmentClient.logout(new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleLogoutSuccess((RestResult) o, response);
            }

            public void handleLogoutSuccess(RestResult result, Response response) {
                AppLogger.verbose("AndroidHelper", "logout success, result=" + result);
                // temp token is also used for logout
                prefs.setTempJwtToken("");
            }

            @Override
            public void failure(RetrofitError error) {
                AppLogger.warn("AndroidHelper", "logout error, error=" + error);
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    AppLogger.warn("AndroidHelper", "logout network error");
                } else if (error.getResponse() != null) {
                    int statusCode = error.getResponse().getStatus();
                    AppLogger.warn("AndroidHelper", "logout statusCode=" + statusCode);
                } else {
                    AppLogger.warn("AndroidHelper", "logout error=" + error.getMessage());
                }
            }
        });
    }

    /**
     * An inner class, so its callbacks can use the outer context, prefs and
     * sendNewGooglePlayDeviceId. resetWorkAccount constructs it, and removeWorkAccount runs it
     * only after removal succeeds.
     */
    public class WorkAccountAdder {
        WorkAccountAdder() {
        }

        /**
         * Adds the work account using the enterprise auth token from prefs. prefs must be set;
         * removeWorkAccount ensures this before it calls here.
         */
        void addWorkAccount() {
            AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(context, MdmDeviceAdmin.getComponentName(context));
            WorkAccountAddedCallback workAccountAddedCallback =
                    new WorkAccountAddedCallback() {
                        @Override
                        public void onAccountReady(Account account, String s) {
                            AppLogger.info("AndroidHelper", "onAccountReady: " + account + " - " + s);
                            // Marks the account as added and the device id as pending before
                            // sending. The send clears the pending flag only on success, so a
                            // failed send, or a null Android ID, leaves the flag set.
                            prefs.setGooglePlayAccountAdded(true);
                            prefs.setSendGooglePlayDeviceId(true);
                            String googlePlayDeviceId = getAndroidId();
                            if (googlePlayDeviceId != null) {
                                sendNewGooglePlayDeviceId(googlePlayDeviceId); // immediately send to the server
                            }
                        }

                        @Override
                        public void onFailure(WorkAccountAddedCallback.Error error) {
                            AppLogger.error("AndroidHelper", "onFailure: " + error);
                        }
                    };

            support.addAndroidForWorkAccount(prefs.getAndroidEnterpriseAuthToken(), workAccountAddedCallback);
        }
    }

    /**
     * Remove all Android for Work accounts and, on success, run the given next step.
     */
    public void removeWorkAccount(final WorkAccountAdder nextStep) {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }
        AndroidForWorkAccountSupport support = new AndroidForWorkAccountSupport(this.context, MdmDeviceAdmin.getComponentName(this.context));
        WorkAccountsRemovedCallback workAccountsRemovedCallback =
                new WorkAccountsRemovedCallback() {
                    @Override
                    public void onSuccess() {
                        prefs.setGooglePlayAccountAdded(false);
                        AppLogger.info("AndroidHelper", "onSuccess: Removed Work Account");
                        if (nextStep != null) {
                            nextStep.addWorkAccount();
                        }
                    }
                    @Override
                    public void onFailure(WorkAccountsRemovedCallback.Error error) {
                        AppLogger.error("AndroidHelper", "onFailure: Cannot Remove Work Account" + error);
                    }
        };
        support.removeAllAndroidForWorkAccounts(workAccountsRemovedCallback);
    }

    public void resetWorkAccount() {
        // Full cycle: remove every work account, then add a fresh one and report the Android ID.
        removeWorkAccount(new WorkAccountAdder());
    }

    /**
     *
     * @param isConnected false: the local log files are reset as well
     * @param isLogoutInitiated true: the stored policies are cleared,
     *                       false: the queued policies are kept
     * @param logoutFromServer true: the logs are sent and the server logout is requested first
     */
    public void resetAgentState(boolean isConnected, boolean isLogoutInitiated,
            boolean logoutFromServer)
    {
        // The order matters. Policies are cleared or snapshotted first. Logs are sent and the
        // token saved before credentials are cleared. The username reaches the log manager before
        // clearCredentials erases it.
        initManagers();
        List<Policy> savePolicyList = new ArrayList<>();

        if (isLogoutInitiated) {
            policyManager.clearPolicies();
        } else {
            QueueManager queueManager = new QueueManager(context);
            // Snapshot of the queued policies, pushed back at the end so the steps in between
            // cannot lose them.
            savePolicyList = queueManager.policyQueue().getAllItems();
        }
        if (logoutFromServer) {
            // Starts the log upload. The fixed 4-second sleep gives it time before credentials are
            // cleared and blocks the calling thread meanwhile.
            checkLogSendTimeBased(context, new Date().getTime());
            // wait for the logs to be sent to the server
            AppUtils.sleepMillis(4000L);
            // Copies the current JWT into the temp token so it outlives clearCredentials; the
            // logout success callback clears it again.
            prefs.setTempJwtToken(getJwtToken());
            logout();
        }

        // Removal only, with no follow-up add. On these devices isAdministrationPending then
        // reports true until an account is added again.
        if (AppUtils.isWorkProfileDevice(context) || AppUtils.isFullyManagedDevice(context)) {
            removeWorkAccount(null);
        }

        setLogUser(prefs.getUserName());
        prefs.clearCredentials();

        // Local log files are reset only when the caller reports no connection.
        if (!isConnected) {
            LogWriter.reset(context);
        }

        broadcastLogout();

        emailManager.clearEmailAccounts();
        // Deletes the four LicenseChecker files. A missing file is ignored, because File.delete
        // just returns false.
        deleteLogFiles();

        if (!isLogoutInitiated) {
            // Clears whatever the queue holds now and pushes the snapshot back in its original
            // order, so the queue ends as it was at the start.
            PersistentQueue<Policy> policyQueue = new QueueManager(context).policyQueue();
            policyQueue.clear();
            for (Policy p : savePolicyList) {
                policyQueue.push(p);
            }
        }
        // Finishes with a forced login and a login broadcast with an empty username, whose JSON is
        // built after credentials were cleared.
        policyManager.applyForceLogin();
        broadcastLogin(context, "");
    }

    private void deleteLogFiles() {
        (new File(LicenseChecker.LICENSE_FILE_1)).delete();
        (new File(LicenseChecker.LICENSE_FILE_2)).delete();
        (new File(LicenseChecker.LICENSE_FILE_3)).delete();
        (new File(LicenseChecker.LICENSE_FILE_4)).delete();
    }

    /**
     * Reuses one LogWriter and one LogSendTask per instance and replaces the listener on each
     * call. When the upload completes, the listener sends pending files for the current user,
     * records the given time as the last send time and detaches itself. An IOException from
     * getLogDir is logged and nothing is sent.
     */
    public void checkLogSendTimeBased(final Context context, final long time) {
        try {
            if (logHelper == null) {
                logHelper = LogWriter.getInstance(context);
            }
            File logDir = logHelper.getLogDir();
            if (logSender == null) {
                logSender = new LogSendTask(context, logDir, 111);
            }
            logSender.setListener(new LogSendTask.SendCompleteListener() {
                @Override
                public void onSendComplete() {
                    if (prefs == null) {
                        prefs = new PrefManager(context);
                    }
                    FileSendClient.getInstance(context, prefs.getUserName()).sendPendingFiles();
                    prefs.setLastLogFileSendTime(time);
                    logSender.setListener(null);
                }
            });
            logHelper.setLogDir(logDir);
            logSender.start();
        } catch (IOException ioException) {
            AppLogger.error("AndroidHelper", "IOException at checkLogSendTimeBased", ioException);
        }
    }

    /**
     * Unlike checkLogSendTimeBased, this uses a fresh task with no listener, so pending files are
     * not sent and the last-send time is not updated.
     */
    public void sendLogs(LogWriter logHelper) {
        try {
            logHelper.setLogDir(logHelper.getLogDir());
            new LogSendTask(context, logHelper.getLogDir(), 111).start();
        } catch (IOException e) {
            AppLogger.error("AndroidHelper", "Cannot get logs dir", e);
        }
    }

    private void setLogUser(String user) {
        logManager.setUser(user);
    }

    /**
     * Idempotent lazy setup: each member is created only while still null, so repeated calls keep
     * the existing instances.
     */
    private void initManagers() {
        if (prefs == null) {
            prefs = new PrefManager(context);
        }
        if (policyManager == null) {
            policyManager = new PolicyManager(context);
        }
        if (emailManager == null) {
            emailManager = ManagementFactory.getInstance().getEmailManager(context);
        }
        if (logManager == null) {
            logManager = ManagementFactory.getInstance().getLogManager(context);
        }
        if (enrollmentClient == null) {
            enrollmentClient = new EnrollmentClient2(context);
        }
    }

    public void showRemindLoginNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        // Each notification kind has its own id (76 here, 106 for unenroll, 96 and 77 for
        // permissions, 300 for connection time). Posting again with the same id replaces the shown
        // notification instead of adding another.
        notificationHelper.showActivityNotification(EnrollmentActivity.class, 76,
                R.string.remind_login_notification_title, R.string.remind_login_notification_message, android.R.drawable.ic_dialog_info);
    }

    public void showUnenrollNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.showActivityNotification(EnrollmentActivity.class, 106,
                R.string.unenroll_notification_title, R.string.unenroll_notification_message, android.R.drawable.ic_dialog_info);
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.cancelAllNotifications();
    }

    /**
     * Formats the current instant with pattern "Z" in the default time zone; the GMT calendar only
     * supplies the instant. The "+HHMM" result is then parsed back into minutes: "+0530" gives
     * 5·60 + 30 = 330, and "-0800" gives -480.
     */
    public int getTimezoneOffsetMinutes() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        SimpleDateFormat date = new SimpleDateFormat("Z", Locale.getDefault());
        String localTime = date.format(currentLocalTime);
        char timeZoneSign = localTime.charAt(0);
        String strHours = localTime.substring(1, 3);
        String strMinutes = localTime.substring(3, 5);
        int offsetMins = Integer.parseInt(strHours) * 60 + Integer.parseInt(strMinutes);
        if (timeZoneSign == '-') {
            offsetMins *= -1;
        }
        return offsetMins;
    }

    /**
     * On any exception, a separate helper built on the same context looks up each package from the
     * shell list with the same flags. Packages whose lookup fails are logged and skipped.
     */
    public List<PackageInfo> getInstalledPackageInfos(PackageManager pm, int mainMethodFlags) {
        try {
            return getInstalledPackages(pm, mainMethodFlags);
        } catch (Exception mainMethodException) {
            AndroidHelper method = new AndroidHelper(context);
            return method.getAllPackageInfoFallback(pm, mainMethodFlags);
        }
    }

    private List<PackageInfo> getInstalledPackages(PackageManager pm, int mainMethodFlags) throws Exception {
        return pm.getInstalledPackages(mainMethodFlags);
    }

    private List<PackageInfo> getAllPackageInfoFallback(PackageManager pm, int fallbackMethodFlags) {
        List<String> packageNames = this.getAllPackageNamesFallback();
        List<PackageInfo> fallbackMethodResult = new ArrayList<>();
        for(String packageName: packageNames) {
            try {
                fallbackMethodResult.add(pm.getPackageInfo(packageName, fallbackMethodFlags));
            } catch (Exception fallbackMethodException) {
                AppLogger.wtf("AndroidHelper", "Exception at getAllPackageInfoFallbackMethod for " + packageName, fallbackMethodException);
            }
        }
        return fallbackMethodResult;
    }

    /**
     * Unregisters the shared listener, then registers it for call-state changes only, so repeated
     * calls leave one registration. A missing phone permission is logged as a warning.
     */
    public void startCallListener() {
        try {
            if (callListener == null) {
                callListener = new CallStateListener(context);
            }
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
            telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            AppLogger.warn("AndroidHelper", "SecurityException in startCallListener");
        } catch (Exception e) {
            AppLogger.error("AndroidHelper", "Unexpected error in startCallListener: " + e);
        }
    }

    public boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Scans every running service returned and compares fully qualified class names.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system screen for modifying system settings, for this package. Below M nothing
     * happens.
     */
    public void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void openUsageAccessSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same API check as isMarshmallowOrLater; it guards the M-only PowerManager call in
     * isIgnoringBatteryOptimizations.
     */
    public boolean isBatteryOptimizationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns early below M or when already exempt. Otherwise it shows the system exemption
     * request for this package.
     */
    public void requestIgnoreBatteryOptimizations() {
        if (!isBatteryOptimizationSupported()) {
            return;
        }
        if (isIgnoringBatteryOptimizations()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Calls a PowerManager method that exists only from M, so callers must check
     * isBatteryOptimizationSupported first, as requestIgnoreBatteryOptimizations does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Requires usage access; see openUsageAccessSettings. Queries daily buckets over the last
     * 1,000,000 ms (about 16.7 minutes) and returns the package with the latest last-used time.
     * Entries with equal times overwrite each other in the map, and the later one wins. With no
     * stats, the single element is null.
     */
    private String[] getForegroundPackageUsageStats() {
        String packageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // Build.VERSION_CODES.LOLLIPOP_MR1 = API 22
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long currentTime = System.currentTimeMillis();
            List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 1000, currentTime);
            if (stats != null && !stats.isEmpty()) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        }
        return new String[]{packageName};
    }

    /**
     * Reads the processState field by reflection. If the field is missing, no process passes the
     * check and null is returned. Otherwise it returns every package of the first matching
     * foreground process.
     */
    private String[] getTopPackageLollipop(ActivityManager am) {
        Field processStateField = null;
        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            AppLogger.error("AndroidHelper", "Exception in getTopTaskLollipop");
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo topAppProcess = null;
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            // Find the foreground process without an importance reason whose process state is 2.
            if (runningAppProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || runningAppProcess.importanceReasonCode != 0) {
                continue;
            }
            Integer processState = null;
            if (processStateField != null) {
                try {
                    processState = processStateField.getInt(runningAppProcess);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            if (processState != null && processState == 2) {
                topAppProcess = runningAppProcess;
                break;
            }
        }
        if (topAppProcess == null) {
            return null;
        }
        return topAppProcess.pkgList;
    }

    private String[] getTopPackageLegacy(ActivityManager am) {
        // Takes the top activity of the most recent task; get(0) throws if the list is empty.
        String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        return new String[]{packageName};
    }

    /**
     * The result's shape depends on the path: one name, possibly null, below Lollipop and from M;
     * on Lollipop, a process's full package list or null.
     */
    public String[] getTopPackageNames() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String[] topPackages;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {  // Build.VERSION_CODES.LOLLIPOP = API 21
            topPackages = getTopPackageLegacy(am);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {   // Build.VERSION_CODES.M = API 23
            topPackages = getTopPackageLollipop(am);
        } else {
            topPackages = getForegroundPackageUsageStats();
        }
        return topPackages;
    }

    /**
     * Get the app name based on the package name.
     *
     * @param packageName The package name of the application
     * @return Application Name, if found. Otherwise it is null
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInformation).toString();
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // fall through and return null
        }
        return null;
    }

    /**
     * Vibrates for 500 ms unless the ringer is silent, so vibrate mode still vibrates. A
     * SecurityException is logged as a warning.
     */
    public void vibrate() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            }
        } catch (SecurityException e) {
            AppLogger.warn("AndroidHelper", "SecurityException in vibrate");
        }
    }

    /**
     * Plays the default notification sound once through a Ringtone; a SecurityException is only
     * logged.
     */
    public void playNotificationSound() {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone nr = RingtoneManager.getRingtone(context, soundUri);
            nr.play();
        } catch (SecurityException e) {
            AppLogger.warn("AndroidHelper", "SecurityException in playNotificationSound");
        }
    }

    /**
     * The handler is built once per instance with result sending switched off, then run on the
     * caller's thread on every call.
     */
    public void wipeAgentData() {
        if (wipeHandler == null) {
            wipeHandler = new WipeAgentDataHandler(context, null);
            wipeHandler.setSendResult(false);
        }
        wipeHandler.run();
    }

    /**
     * Poll the location controller if the location policy is active
     */
    public void startLocationTracking() {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }
        if (this.locationHandler == null) {
            this.locationHandler = new LocationController(this.context);
        }
        // The controller is created even while the location policy is inactive, but polling
        // happens only when the policy is active.
        if (this.prefs.isLocationPolicyActive()) {
            this.locationHandler.pollIfDue();
        }
    }

    /**
     * Poll the location controller with extra properties if the location policy is active
     */
    private void startLocationTracking(Bundle aExtras) {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }
        if (this.locationHandler == null) {
            this.locationHandler = new LocationController(this.context);
        }
        if (this.prefs.isLocationPolicyActive()) {
            this.locationHandler.pollWithExtras(aExtras);
        }
    }

    /**
     * Poll the location controller with initial = true
     */
    public void startInitialLocation() {
        // Passes EXTRA_IS_INITIAL=true through pollWithExtras; this is still skipped when the
        // location policy is inactive.
        Bundle lExtras = new Bundle();
        lExtras.putBoolean("EXTRA_IS_INITIAL", true);
        this.startLocationTracking(lExtras);
    }

    /**
     * Logs the initial state, then the initial info, then starts the time-based upload with the
     * current time. Any exception is logged, so a failure in one step skips the later ones.
     */
    public void sendInitialLogs() {
        try {
            if (this.logManager == null) {
                this.logManager = ManagementFactory.getInstance().getLogManager(this.context);
            }

            this.logManager.logInitialState();
            this.logManager.logInitialInfo();
            this.checkLogSendTimeBased(context, new Date().getTime());
        } catch (Exception e) {
            AppLogger.error("AndroidHelper", "Unexpected error in sendInitialLogs: " + e.getMessage());
        }
    }

    /**
     * Replaces each "Z" in the input with the offset from applyTimezoneOffset, then parses with
     * the millisecond ISO pattern in Locale.US. A parse failure is logged and null is returned.
     */
    public Date parseIsoDate(final String isoDate, final Context context) {
        String isoPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        SimpleDateFormat originalFormat = new SimpleDateFormat(isoPattern, Locale.US);

        String dateSender = applyTimezoneOffset(isoDate, context);

        Date finalDate = null;
        try {
            finalDate = originalFormat.parse(dateSender);
        } catch (ParseException e) {
            AppLogger.error("AndroidHelper", "ParseException at splitAndFormatDate", e);
        }
        return finalDate;
    }

    private String applyTimezoneOffset(String serverTime, Context context) {
        // The zone is looked up by the string form of the configuration locale. Its current offset
        // is formatted as a sign, two-digit hours, a colon and two-digit minutes: -300 minutes
        // gives "-05:00", and 330 gives "+05:30". replace affects every "Z" in the string.
        final TimeZone timeZone = TimeZone.getTimeZone(context.getResources().getConfiguration().locale.toString());
        final long offset = timeZone.getOffset(System.currentTimeMillis());
        // Converts milliseconds to whole minutes; for example, 19,800,000 ms gives 330.
        final int min = (int)offset / 60000;
        String timeoffset;
        if (min < 0) {
            // negative offset has to be -01:45
            final int absMin = min * -1;
            final int m = absMin%60;
            if (m == 0) {
                timeoffset = "-" + String.format("%02d", absMin/60) + ":00";
            } else {
                timeoffset = "-" + String.format("%02d", absMin/60) + ":"
                        + String.format("%02d", m);
            }
        } else {
            // positive offset has to be +06:30
            final int m = min%60;
            if (m == 0) {
                timeoffset = "+" + String.format("%02d", min/60) + ":00";
            } else {
                timeoffset = "+" + String.format("%02d", min/60) + ":"
                        + String.format("%02d", m);
            }
        }
        return serverTime.replace("Z", timeoffset);
    }

    /**
     * Only from M, where runtime permissions apply; tapping opens PermissionsActivity. The
     * location notification below follows the same pattern with its own id.
     */
    public void showSmsPermissionNotification() {
        if(isMarshmallowOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
            notificationHelper.showActivityNotification(PermissionsActivity.class, 96,
                    R.string.sms_permission_notification_title, R.string.sms_permission_notification_message, android.R.drawable.ic_dialog_info);
        }
    }
    public void showLocationPermissionNotification() {
        if(isMarshmallowOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
            notificationHelper.showActivityNotification(PermissionsActivity.class, 77,
                    R.string.location_permission_notification_title, R.string.location_permission_notification_message, android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Tapping opens the dashboard with connectToServer=true on a cleared activity stack. The id
     * 300 must match the one in cancelConnectionTimeNotification.
     */
    public void showConnectionTimeNotification() {
        Intent intent = new Intent(context, BasicDashboardActivity.class);
        intent.putExtra("connectToServer", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.showIntentNotification(intent, 300,
                R.string.connection_time_notification_title, R.string.connection_time_notification_message, android.R.drawable.ic_dialog_info);
    }

    public void cancelConnectionTimeNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.cancelNotification(300);
    }

    /**
     * Returns -1 when the package is not found, after logging the lookup failure.
     */
    public int getApplicationVersionCode(Context context, String packageName) {
        int appVersionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error("AndroidHelper", "NameNotFoundException in getApplicationVersionCode", e);
            appVersionCode = -1;
        }
        return appVersionCode;
    }

    /**
     * Runs on a new thread because updateGcmRegId returns its result synchronously. The pending
     * flag is cleared only when the result is true. Errors are logged and reported, and the flag
     * stays set.
     */
    public void sendNewGcmRegistrationId(final String gcmRegistrationId) {
        // Send the new id to the server on a background thread
        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PrefManager prefsIn = new PrefManager(context);
                    boolean result = new EnrollmentClient2(context, prefsIn).updateGcmRegId(new GcmRegIdUpdateRequest(gcmRegistrationId));
                    if (result) {
                        AppLogger.info("AndroidHelper", "New GCM registration id is sent to server");
                        prefsIn.setSendGcmRegId(false);
                    }
                } catch (Exception e) {
                    AppLogger.error("AndroidHelper", "sendNewRegistrationId.run: ", e);
                    AppUtils.reportError(e, context);
                }
            }
        });
        bgThread.start();
    }

    /**
     * Delegates to sendNewGcmRegistrationId.
     */
    public void updateRegistrationId(String registrationId) {
        sendNewGcmRegistrationId(registrationId);
    }

    // This method can be used to detect if an app is installed by user, or system app
    public boolean isUserApp(ApplicationInfo ai) {
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (ai.flags & mask) == 0;
    }

    /**
     * Uses this instance's prefs field rather than a fresh PrefManager, so prefs must already be
     * set, as it is when onAccountReady calls here. The pending flag is cleared only on success.
     */
    public void sendNewGooglePlayDeviceId(final String googlePlayDeviceId) {
        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = new EnrollmentClient2(context, prefs).updateGooglePlayDeviceId(new GooglePlayDeviceIdUpdateRequest(googlePlayDeviceId));
                    if (result) {
                        AppLogger.info("AndroidHelper", "New Google play device id registration id is sent to server");
                        prefs.setSendGooglePlayDeviceId(false);
                    }
                } catch (Exception e) {
                    AppLogger.error("AndroidHelper", "sendNewGooglePlayDeviceId.run: ", e);
                    AppUtils.reportError(e, context);
                }
            }
        });
        bgThread.start();
    }

    /**
     * Queries the content provider with "android_id" as the selection argument and reads column 1
     * as a decimal long, returned in hex, so "255" gives "ff". A null cursor, no row, fewer than
     * two columns or a non-numeric value all give null. Once a cursor exists, it is closed on
     * every path.
     */
    public String getAndroidId() {
        String[] params = { "android_id" };
        Cursor cursor = this.context.getContentResolver().query(Uri.parse("content://com.google.android.gsf.gservices"), null, null, params, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst() || cursor.getColumnCount() < 2) {
                // no data found
                return null;
            }
            return Long.toHexString(Long.parseLong(cursor.getString(1)));
        } catch (NumberFormatException e) {
            return null;
        } finally {
            cursor.close();
        }
    }

    // Starts the service; with startForeground the sync state is shown
    private void startAlwaysRunningService(boolean startForeground) {
        // startForeground true sends the "show_sync" action; otherwise "start_service". Delivery
        // goes through AppUtils.startServiceSafely.
        Intent agentService = new Intent(context, AlwaysRunningService.class);

        if (startForeground) {
            agentService.setAction("show_sync");
        } else {
            agentService.setAction("start_service");
        }
        AppUtils.startServiceSafely(context, agentService);
    }

    public void stopShowingSync() {
        // Sends the stop action only when the service is running and showing sync, so an idle
        // service is never started just to be stopped.
        if (AlwaysRunningService.isRunning() && AlwaysRunningService.isSyncVisible()) {
            Intent agentService = new Intent(context, AlwaysRunningService.class);
            agentService.setAction("stop_showing_sync");
            context.startService(agentService);
        }
    }

    /**
     * Starts the service when a foreground start is requested, even if it is already running, or
     * when it is not running. This never happens on the parent side of a work profile. For
     * example, running with startForeground false does nothing.
     */
    public void ensureAlwaysRunningService(boolean startForeground) {
        boolean isParentOfWorkProfile = new PrefManager(context).isParentOfWorkProfile();
        if ((startForeground || !AlwaysRunningService.isRunning()) && !isParentOfWorkProfile) {
            startAlwaysRunningService(startForeground);
        }
    }

    /**
     * A stored unlock password of 0 or more re-applies the kiosk lock; a negative value leaves the
     * device as it is.
     */
    public void restoreDeviceLock() {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }
        int unlockPassword = prefs.getUnlockPassword();
        if (unlockPassword >= 0) {
            DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(this.context);
            deviceManager.lockDeviceWithKiosk(true);
        }
    }

    /**
     * Try to retrieve the last known location
     */
    public Location getLastKnownLocation() {
        // Rebuilt from the JSON in prefs with provider "gps". Null or empty JSON, or any missing
        // key among latitude, longitude, time and accuracy, makes the method return null.
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }
        final Location location = new Location("gps");
        String bestKnownLocationJson = this.prefs.getLastKnownBestLocation();
        if (bestKnownLocationJson == null || bestKnownLocationJson.isEmpty()) {
            return null;
        } else {
            try {
                JSONObject jsonLocation = new JSONObject(bestKnownLocationJson);
                location.setLatitude(jsonLocation.getDouble("latitude"));
                location.setLongitude(jsonLocation.getDouble("longitude"));
                location.setTime(jsonLocation.getLong("time"));
                location.setAccuracy((float) jsonLocation.getDouble("accuracy"));
            } catch (JSONException e) {
                AppLogger.error("AndroidHelper", "JSONException: " + e.getMessage());
                return null;
            }
        }
        return location;
    }

    /**
     * A negative fetched time returns false. Otherwise the system time is set when it is not in
     * sync, and true is returned even when setting it is not supported.
     */
    public boolean checkAndSetDate() {
        ConnectivityChecker checker = new ConnectivityChecker();
        long time = checker.fetchTime();
        if (time < 0) {
            return false;
        }
        if (!checker.isTimeSynced(time)) {
            DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
            try {
                deviceManager.setSystemTime(time);
            } catch (NotSupportedException e) {
                AppLogger.error("AndroidHelper", "NotSupportedException in checkAndSetDate: " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * True on work-profile or fully managed devices whose Google Play account is not marked as
     * added, for example after resetAgentState removed it.
     */
    public boolean isAdministrationPending() {
        if (this.prefs == null) {
            this.prefs = new PrefManager(this.context);
        }

        return (AppUtils.isFullyManagedDevice(context) || AppUtils.isWorkProfileDevice(context)) &&
                !prefs.isGooglePlayAccountAdded();
    }
}
