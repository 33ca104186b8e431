/*
 * Gathers the static helpers the rest of the agent calls. They cover error logging and silent ACRA
 * reports, tidying the stored server URL, and classifying the device by manufacturer, ownership
 * role and system flags. They also cover order-independent JSON comparison, toasts posted to the
 * main thread, and the alarms and job that keep the periodic checks running. The check alarm and
 * the doze alarm both target AvailabilityCheckReceiver and differ only in their PendingIntent
 * request codes, so checkIntent and isCheckAlarmSet must build the same Intent. Settings are read
 * through a new PrefManager on each call, so every call sees the current stored values.
 */
package com.lannomex.android.bormdm.app;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.lannomex.android.bormdm.app.services.QueueJobService;

import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: error reporting, server URL, device type, scheduling.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Compared in hasSamsungAddon against the running app's own package name.
     */
    private static final String SAMSUNG_BUILD_PACKAGE = "com.lannomex.android.bormdm.app.samsung";
    /**
     * CHECK_ALARM_REQUEST and DOZE_ALARM_REQUEST keep the repeating check alarm and the one-shot
     * doze alarm as distinct PendingIntents although both carry the same Intent. With equal
     * values, cancelling one alarm would also cancel the other.
     */
    private static final int CHECK_ALARM_REQUEST = 1;
    private static final int DOZE_ALARM_REQUEST = 2;
    /**
     * JobScheduler replaces an existing job with the same id, so calling scheduleJobs again
     * updates the one periodic job instead of adding a second.
     */
    private static final int QUEUE_JOB_ID = 5154;

    private AppUtils() {
    }

    // ---- errors ----

    /**
     * Logs the error and sends it as a silent ACRA report when ACRA runs. The context may be null.
     */
    public static void reportException(Throwable e, Context context) {
        reportException(e, context, null);
    }

    public static void reportException(Throwable e, Context context, String extra) {
        // When given, the extra text replaces the throwable's string form as the log message.
        AppLogger.error(TAG, extra != null ? extra : String.valueOf(e), e);
        try {
            // Before ACRA is initialised, only the log line above is written.
            if (ACRA.isInitialised()) {
                // The "extra" custom data is set or removed on every report, so a value from an
                // earlier call never sticks to a later, unrelated report.
                if (extra != null) {
                    ACRA.getErrorReporter().putCustomData("extra", extra);
                } else {
                    ACRA.getErrorReporter().removeCustomData("extra");
                }
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } catch (Exception ex) {
            // Any failure while reporting is logged as a warning and swallowed, so reporting an
            // error never throws into the caller.
            AppLogger.warn(TAG, "Cannot report exception", ex);
        }
    }

    public static void reportError(Throwable e, Context context) {
        reportException(e, context);
    }

    public static void handleException(Throwable e, Context context) {
        reportException(e, context);
    }

    /**
     * Logs only; nothing is reported.
     */
    public static void logException(Throwable e, Context context) {
        // The message defaults to the throwable's string form; String.valueOf gives "null" for a
        // null throwable rather than throwing.
        logException(e, context, String.valueOf(e));
    }

    public static void logException(Throwable e, Context context, String message) {
        AppLogger.error(TAG, message, e);
    }

    public static void logException(Throwable e, Context context, String message, String detail) {
        // The detail is joined after a colon, e.g. message "Upload" with detail "timeout" logs
        // "Upload: timeout".
        AppLogger.error(TAG, message + ": " + detail, e);
    }

    // ---- server ----

    /**
     * The stored server URL without a trailing slash, or null when none is set.
     */
    public static String getServerUrl(Context context) {
        String url = getStoredServerUrl(context);
        // A null stored value and an empty one both give null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Every trailing slash is removed, not just one: a value ending in two slashes loses both,
        // so callers can append "/path" without doubling the slash.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getStoredServerUrl(Context context) {
        return new PrefManager(context).getServerUrl();
    }

    /**
     * scheme://host[:port] of the server URL, or null.
     */
    public static String getBaseUrl(Context context) {
        String url = getServerUrl(context);
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // A value Uri cannot split into scheme and authority, such as a bare host name, is
        // returned unchanged instead of being cut down.
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return url;
        }
        // Path, query and fragment are dropped; a port is kept because it belongs to the
        // authority.
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * The server host without scheme, or null.
     */
    public static String getProxyUrl(Context context) {
        String url = getServerUrl(context);
        // getHost can still be null for a value without a parsable host, so a stored URL does not
        // guarantee a non-null result.
        return url == null ? null : Uri.parse(url).getHost();
    }

    public static boolean isValidUrl(String url) {
        // Both an http or https prefix and a parsable host are required; a null URL is rejected
        // before any parsing.
        return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
                && Uri.parse(url).getHost() != null;
    }

    // ---- device type ----

    public static boolean isSamsungDevice(Context context) {
        // The cheap manufacturer check runs first, so the helper is built only on matching
        // hardware.
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        // Throwable is caught, not just Exception, so errors as well as exceptions raised while
        // building or querying the helper count as unsupported.
        try {
            return new SamsungHelper(context).isEnterpriseSupported();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The Samsung build of the app, which reaches Knox by reflection.
     */
    public static boolean hasSamsungAddon(Context context) {
        // The package-name comparison short-circuits, so the enterprise check runs only in that
        // build.
        return SAMSUNG_BUILD_PACKAGE.equals(context.getPackageName()) && isSamsungDevice(context);
    }

    /**
     * Samsung enterprise on API 16 and below: the enterprise policy service must be present.
     */
    public static boolean supportsLegacyEnterprise(Context context) {
        // getSystemService returns null for a service name the device does not have, which is how
        // its absence is detected here.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && context.getSystemService("enterprise_policy") != null;
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        // The null and SDK tests come first, so isDeviceOwnerApp is never reached below API 18.
        return dpm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        // Same pattern as isDeviceOwner, with API 21 as the lower bound.
        return dpm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dpm.isProfileOwnerApp(context.getPackageName());
    }

    public static boolean isSystemApp(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // FLAG_UPDATED_SYSTEM_APP also counts, so a preinstalled app that was later updated is
        // still a system app.
        return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * Signed with the platform key of a Samsung device.
     */
    public static boolean isSignedBySamsung(Context context) {
        // Compares this app's signing certificates with those of the "android" platform package;
        // only SIGNATURE_MATCH counts, and any other result gives false.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && context.getPackageManager().checkSignatures("android", context.getPackageName())
                == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isBackupSupported(Context context) {
        return isSamsungDevice(context);
    }

    /**
     * The app runs as profile owner of a managed (work) profile.
     */
    public static boolean isManagedProfile(Context context) {
        // False when the app holds both roles at once.
        return isProfileOwner(context) && !isDeviceOwner(context);
    }

    public static boolean isWorkProfile(Context context) {
        return isManagedProfile(context);
    }

    public static boolean isWorkProfileDevice(Context context) {
        return isManagedProfile(context);
    }

    public static boolean isFullyManagedDevice(Context context) {
        return isDeviceOwner(context);
    }

    public static boolean isAndroidForWork(Context context) {
        return isProfileOwner(context) || isDeviceOwner(context);
    }

    /**
     * A corporate device the agent fully controls: Samsung enterprise, device owner or system app.
     */
    public static boolean isSupportedDevice(Context context) {
        return isSamsungDevice(context) || isDeviceOwner(context) || isSystemApp(context);
    }

    /**
     * Devices where remote input actions are possible: Samsung enterprise or a system app.
     */
    public static boolean isSupportedDeviceType(Context context) {
        // Unlike isSupportedDevice, device ownership alone does not qualify here.
        return isSamsungDevice(context) || isSystemApp(context);
    }

    /**
     * Policies can be enforced without an active device admin.
     */
    public static boolean isRestrictedDevice(Context context) {
        // Unlike isSupportedDevice, this includes profile ownership and leaves out the
        // manufacturer check.
        return isSystemApp(context) || isDeviceOwner(context) || isProfileOwner(context);
    }

    public static boolean isDeviceAdminActive(Context context) {
        return new AndroidHelper(context).isDeviceAdminActive();
    }

    public static boolean canUseLockTask(Context context) {
        // Device ownership is required; profile ownership alone is not enough for lock task here.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isDeviceOwner(context);
    }

    public static boolean canEnableSystemApps(Context context) {
        // Either ownership role suffices, from API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAndroidForWork(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask only for basic package info; NameNotFoundException is the signal that
            // the package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        // May return null; isDeviceOwner and isProfileOwner check for that.
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    // ---- queue processing ----

    /**
     * Read by AppLogger's static initialiser, so this must not log.
     */
    public static int getProcessId() {
        return android.os.Process.myPid();
    }

    /**
     * The id written on items this process is sending; isBeingProcessed compares against it.
     */
    public static int generateProcessId() {
        // Equals getProcessId, so an item is seen as in progress only by the process that marked
        // it; after a restart the new pid no longer matches the old marks.
        return getProcessId();
    }

    public static boolean isBeingProcessed(QueueItem item) {
        Integer processId = item.getProcessId();
        // An unmarked item (null id) is never treated as being processed; the Integer is unboxed
        // only after the null check.
        return processId != null && processId == getProcessId();
    }

    // ---- JSON ----

    /**
     * Equal keys and equal values, whatever the key order.
     */
    public static boolean isSameJson(JSONObject first, JSONObject second) {
        return jsonValueEquals(first, second);
    }

    public static boolean jsonEquals(JSONObject first, JSONObject second) {
        return isSameJson(first, second);
    }

    public static boolean isSameConfig(JSONObject first, JSONObject second) {
        return isSameJson(first, second);
    }

    /**
     * The element of the array equal to the object, or null.
     */
    public static JSONObject findJsonObject(JSONArray array, JSONObject object) {
        // A null array gives null, and elements that are not objects are skipped by optJSONObject.
        if (array == null) {
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && isSameJson(item, object)) {
                return item;
            }
        }
        return null;
    }

    private static boolean jsonValueEquals(Object first, Object second) {
        // Java null and JSONObject.NULL count as the same value. Inside objects a key must still
        // be present on both sides, because the length and has() checks come first.
        if (first == null || first == JSONObject.NULL) {
            return second == null || second == JSONObject.NULL;
        }
        if (second == null) {
            return false;
        }
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject a = (JSONObject) first;
            JSONObject b = (JSONObject) second;
            // Equal sizes plus every key of a found in b with an equal value mean the key sets
            // match, so key order never matters.
            if (a.length() != b.length()) {
                return false;
            }
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !jsonValueEquals(a.opt(key), b.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first;
            JSONArray b = (JSONArray) second;
            if (a.length() != b.length()) {
                return false;
            }
            // Arrays compare position by position, so the same elements in another order are not
            // equal.
            for (int i = 0; i < a.length(); i++) {
                if (!jsonValueEquals(a.opt(i), b.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            // Numbers compare by double value, so Integer 1, Long 1 and Double 1.0 are all equal.
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        // Strings, booleans and mixed types fall back to equals, so the string "1" and the number
        // 1 differ.
        return first.equals(second);
    }

    // ---- timing ----

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption; the sleep
            // simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepMillis(long millis) {
        sleep(millis);
    }

    // ---- UI ----

    /**
     * Shows a toast on the main thread; safe to call from worker threads.
     */
    public static void showToast(final Context context, final String message) {
        // The Runnable is queued on the main looper, so this returns before the toast appears.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used for the toast rather than the passed context
                // itself.
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    // ---- services and scheduling ----

    /**
     * startForegroundService on O and later, startService before.
     */
    public static void startService(Context context, Intent intent) {
        try {
            // From API 26 a service started this way must call startForeground shortly after
            // starting, a platform rule the started service has to keep.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException, which the platform throws for example when a background
            // app may not start a service, is logged and dropped, so the caller is not told the
            // start failed.
            AppLogger.error(TAG, "Cannot start service " + intent.getComponent(), e);
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void startServiceSafely(Context context, Intent intent) {
        startService(context, intent);
    }

    /**
     * Starts the always-running service and arms the periodic check alarm. On an enrolled device the
     * notification then offers a sync; it is asked after the start, so the service gets it running.
     */
    public static void startServices(Context context) {
        AndroidHelper helper = new AndroidHelper(context);
        helper.ensureAlwaysRunningService(false);
        if (new PrefManager(context).hasCredentials()) {
            helper.ensureAlwaysRunningService(true);
        }
        // Runs on every call; restartAlarmScheduler cancels the previous check alarm first.
        restartAlarmScheduler(context);
    }

    /**
     * A persisted periodic job that runs the checks and the queues whenever a network is there;
     * it also survives reboots.
     */
    @TargetApi(21)
    public static void scheduleJobs(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without a job scheduler, nothing is scheduled.
        if (scheduler == null) {
            return;
        }
        // The platform's shortest periodic interval is 15 minutes, so the check period in
        // milliseconds is raised to it: 5 minutes becomes 15, and 30 stays 30.
        long period = Math.max(new PrefManager(context).getCheckPeriod(), 15 * 60 * 1000L);
        // The job runs only while some network is connected. setPersisted needs the
        // RECEIVE_BOOT_COMPLETED permission for the job to be kept across reboots.
        JobInfo job = new JobInfo.Builder(QUEUE_JOB_ID, new ComponentName(context, QueueJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(period)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }

    /**
     * In doze, repeating alarms are held back; this sets a one-shot alarm allowed while idle for
     * the next log send. AppInitializer sets it again at every check.
     */
    @TargetApi(23)
    public static void handleDozeMode(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The log send period is stored in minutes, e.g. 60 gives 3,600,000 ms until the alarm
        // fires.
        long period = new PrefManager(context).getLogFileSendPeriod() * 60 * 1000L;
        // This one-shot alarm uses the doze request code, so it never replaces the check alarm.
        // Setting it again with the same PendingIntent replaces the pending doze alarm instead of
        // adding another.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + period, checkIntent(context, DOZE_ALARM_REQUEST));
    }

    /**
     * Re-arms the periodic check alarm with the current check period.
     */
    public static void restartAlarmScheduler(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = checkIntent(context, CHECK_ALARM_REQUEST);
        // Cancelled first, so only the schedule with the current period remains.
        alarmManager.cancel(pendingIntent);
        long period = new PrefManager(context).getCheckPeriod();
        // Fires first one period from now and then every period; being inexact, the system may
        // batch it, e.g. a 15-minute period first fires about 15 minutes after this call.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + period, period, pendingIntent);
    }

    /**
     * Re-arms the doze log-send alarm after its period or the doze setting changed.
     */
    public static void restartLogService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The doze alarm is cancelled unconditionally, so turning the setting off, or running
        // below API 23, leaves no doze alarm behind.
        alarmManager.cancel(checkIntent(context, DOZE_ALARM_REQUEST));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && new PrefManager(context).isLogSendDozeMode()) {
            handleDozeMode(context);
        }
    }

    static boolean isCheckAlarmSet(Context context) {
        Intent intent = new Intent(context, AvailabilityCheckReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this tests whether
        // the check alarm's PendingIntent exists without making one.
        return PendingIntent.getBroadcast(context, CHECK_ALARM_REQUEST, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static PendingIntent checkIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, AvailabilityCheckReceiver.class);
        // The same explicit broadcast serves both alarms; only requestCode tells them apart, and
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleAppBlockCheck(Context context) {
        // Cancelling before scheduling keeps a single pending check however often this is called.
        AppBlockService.cancelScheduledCheck();
        AppBlockService.scheduleCheck(new PrefManager(context).getAppBlockCheckPeriod());
    }

    public static void cancelAppBlockCheck() {
        AppBlockService.cancelScheduledCheck();
    }

    public static void scheduleSingleAppCheck(Context context) {
        // Same cancel-then-schedule order as scheduleAppBlockCheck, here with the single-app check
        // period.
        SingleAppService.cancelCheck();
        SingleAppService.scheduleCheck(new PrefManager(context).getSingleAppCheckPeriod());
    }

    public static void cancelSingleAppCheck() {
        SingleAppService.cancelCheck();
    }

    /**
     * Starts polling the top task for single-app mode.
     */
    public static void startSingleAppMode(Context context) {
        scheduleSingleAppCheck(context);
    }

    public static void stopSingleAppMode() {
        cancelSingleAppCheck();
    }

    // ---- location ----

    /**
     * Not older than maxAgeMs and at least as accurate as accuracyM; false for null.
     */
    public static boolean isLocationUsable(Location location, long maxAgeMs, long accuracyM) {
        // The whole-metre accuracy limit is widened to float for the comparison.
        return isLocationValid(location, maxAgeMs, (float) accuracyM);
    }

    public static boolean isLocationValid(Location location, long maxAgeMs, float maxAccuracyM) {
        if (location == null) {
            return false;
        }
        // Age is measured in wall-clock milliseconds, and a fix without accuracy is rejected. A
        // fix 30 s old with 20 m accuracy passes limits of 60000 ms and 50 m but fails with 10 m.
        long age = System.currentTimeMillis() - location.getTime();
        return age <= maxAgeMs && location.hasAccuracy() && location.getAccuracy() <= maxAccuracyM;
    }

    // ---- files ----

    public static String getMimeType(String path) {
        // The path goes through a file: URI, which percent-encodes characters such as spaces,
        // before getFileExtensionFromUrl takes the part after the last dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new java.io.File(path)).toString());
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        // Lowercased before lookup, so "PHOTO.JPG" finds the same type as "photo.jpg"; an unknown
        // extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static void deleteFile(String path) {
        // A null path does nothing.
        if (path != null) {
            new IOUtil().deleteFile(path);
        }
    }
}
