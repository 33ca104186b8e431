/*
 * Pushes app commands from a test server to the enrolled app. It checks the immediate result and
 * also the later effects: stored AppInfo statuses, notifications, started activities, download
 * requests, package installer sessions, hidden packages and results reported back to the server.
 * Helpers build string-only command data, register a launchable notes app, make the app device
 * owner, add the download provider package and drive a silent install up to the download-complete
 * broadcast. Many effects arrive after the result, so tests poll an observable condition with
 * idleUntil instead of asserting right after the push. setUp enrolls and tearDown stops the server
 * for every test.
 */
package com.lannomex.android.bormdm.app.management.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.KioskActivity;
import com.lannomex.android.bormdm.app.management.app.backup.AppRestoreInfo;
import com.lannomex.android.bormdm.app.queue.QueueManager;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's commands about apps, each pushed by the server stand-in to the app's GCM receiver, and the package
 * broadcasts the app answers to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest {

    /**
     * The package that the install, uninstall, start and kiosk tests act on.
     */
    private static final String NOTES = "com.example.notes";

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends one command through TestEnrollment.command and returns its result object. The tests
     * read status, message and data from that object.
     */
    private JsonObject push(String type, JsonObject data) throws InterruptedException {
        return TestEnrollment.command(context, server, type, data);
    }

    /**
     * Reads the arguments as key, value, key, value, so the count must be even; an odd count
     * throws at the last key. For example, data("package", NOTES) gives
     * {"package":"com.example.notes"}. Number and boolean values are added afterwards with
     * addProperty.
     */
    private static JsonObject data(String... pairs) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.addProperty(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Registers the package with a Main activity that matches MAIN with the LAUNCHER category. A
     * launch-intent lookup for the package then finds it, as start_app and the kiosk screen need.
     */
    private void installNotes() {
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Returns the first stored AppInfo for the package. It throws when none is stored, so a poll
     * that may run before the record exists must check for emptiness first.
     */
    private AppInfo stored(String packageName) {
        return new AppInfoStore(context).getAppInfosByPackage(packageName).get(0);
    }

    @Test
    public void appInstallFromUrlAwaitsTheUser() throws Exception {
        JsonObject result = push("app_install", data("package", NOTES, "app_name", "Notes", "apk", "/apps/notes.apk"));
        // The install waits for the user: the command succeeds, its state is transmitted, and the
        // record is stored with status 3.
        assertEquals("success", result.get("status").getAsString());
        assertEquals("transmitted", result.getAsJsonObject("data").get("state").getAsString());
        AppInfo app = stored(NOTES);
        assertEquals(3, app.getStatus());
        // The apk path from the command is stored as an absolute URL on this server.
        assertEquals(server.url() + "/apps/notes.apk", app.getUrl());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the handler shows it after the result has gone out
        TestEnrollment.idleUntil(() -> shadowOf(nm).getNotification(123123) != null);
        assertNotNull(shadowOf(nm).getNotification(123123));
    }

    @Test
    public void appInstallWithoutPackageFails() throws Exception {
        JsonObject result = push("app_install", data("apk", "/apps/notes.apk"));
        assertEquals("fail", result.get("status").getAsString());
        // The failure names the missing package field as a key of its data.
        assertTrue(result.getAsJsonObject("data").has("package"));
    }

    /**
     * The package broadcasts reach AppReceiver through the always-running service, which the app starts at launch;
     * its running flag outlives the previous test in this JVM, so it is cleared and the service started as the app
     * does.
     */
    private void startAlwaysRunningService() throws Exception {
        Field running = AlwaysRunningService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        new AndroidHelper(context).ensureAlwaysRunningService(false);
        // Runs the services started so far, so the always-running service is up before any package
        // broadcast is sent.
        TestEnrollment.runStartedServices();
    }

    @Test
    public void appUninstallIsReportedWhenThePackageGoes() throws Exception {
        startAlwaysRunningService();
        installNotes();
        JsonObject result = push("app_uninstall", data("package", NOTES, "app_name", "Notes"));
        assertEquals("transmitted", result.getAsJsonObject("data").get("state").getAsString());
        // The message id kept on the record is what the final result is later looked up by on the
        // server.
        String id = stored(NOTES).getMessageId();

        // An update of the app first removes it as replaced: the uninstall still waits.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES))
                .putExtra(Intent.EXTRA_REPLACING, true));
        ShadowLooper.idleMainLooper();
        // A removal flagged as replacing leaves the record at status 1.
        assertEquals(1, stored(NOTES).getStatus());

        // The package is really deleted before the plain removal broadcast. Only then does the
        // status fall to 0 and the server's result for the original message turn to success.
        shadowOf(context.getPackageManager()).deletePackage(NOTES);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES)));
        TestEnrollment.idleUntil(() -> stored(NOTES).getStatus() == 0);
        assertEquals(0, stored(NOTES).getStatus());
        TestEnrollment.idleUntil(() -> "success".equals(
                server.result(id).getAsJsonObject("result").getAsJsonObject("data").get("state").getAsString()));
        assertEquals("success", server.result(id).getAsJsonObject("result").getAsJsonObject("data").get("state").getAsString());
    }

    @Test
    public void appUninstallOfAMissingAppSucceeds() throws Exception {
        JsonObject result = push("app_uninstall", data("package", NOTES));
        // With nothing to remove, the uninstall is answered success at once instead of
        // transmitted.
        assertEquals("success", result.getAsJsonObject("data").get("state").getAsString());
    }

    @Test
    public void startAppLaunchesIt() throws Exception {
        installNotes();
        JsonObject result = push("start_app", data("package", NOTES));
        assertEquals("success", result.get("status").getAsString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started activity belongs to the notes package, which was found through its launcher
        // activity.
        assertEquals(NOTES, started.getComponent().getPackageName());
    }

    @Test
    public void startAppOfAMissingAppFails() throws Exception {
        JsonObject result = push("start_app", data("package", NOTES));
        // Without installNotes the package is unknown, and the command fails with this message.
        assertEquals("Application is not installed", result.get("message").getAsString());
    }

    @Test
    public void stopAppIsNotSupportedOnAPlainDevice() throws Exception {
        installNotes();
        JsonObject result = push("stop_app", data("package", NOTES));
        // On a device without any manufacturer-specific support the command is refused, even
        // though the app is installed.
        assertEquals("Stop application is not supported for this device", result.get("message").getAsString());
    }

    @Test
    public void stopAppOfTheAgentItselfIsAnsweredOnce() throws Exception {
        // The command is pushed directly instead of through push, because its id is needed to read
        // the server's result twice: once when it arrives and once after the delay.
        String id = server.push(context, "stop_app", data("package", context.getPackageName()), TestEnrollment.USER)
                .get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());
        // The hiding waits two seconds for that answer to go out, and then gives none of its own.
        long end = System.currentTimeMillis() + 4000;
        TestEnrollment.idleUntil(() -> System.currentTimeMillis() > end);
        // The result is still the same success, so nothing later overwrote it.
        assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());
    }

    @Test
    public void appMostUsageAnswersTheType() throws Exception {
        // The usage commands are tested on a device reporting this manufacturer.
        ShadowBuild.setManufacturer("samsung");
        JsonObject result = push("app_most_usage", data("type", "cpu"));
        assertEquals("success", result.get("status").getAsString());
        assertEquals("cpu", result.get("type").getAsString());
        assertTrue(result.get("appList").isJsonArray());
    }

    @Test
    public void appMostUsageOfAnUnknownTypeFails() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        JsonObject result = push("app_most_usage", data("type", "disk"));
        // An unknown usage type fails with a message that ends with that type.
        assertEquals("Invalid Usage Handler Type disk", result.get("message").getAsString());
    }

    @Test
    public void appUsagePerMonthAnswers() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        JsonObject result = push("app_usage_per_month", new JsonObject());
        assertEquals("success", result.get("status").getAsString());
        assertTrue(result.get("appList").isJsonArray());
    }

    @Test
    public void appLastUsageAnswersOnASamsungDevice() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        JsonObject result = push("app_last_usage", new JsonObject());
        assertEquals("success", result.get("status").getAsString());
        assertTrue(result.get("payload").isJsonArray());
    }

    @Test
    public void fetchSystemAppsListsTheSystemPackages() throws Exception {
        installNotes();
        PackageInfo clock = new PackageInfo();
        clock.packageName = "com.example.clock";
        clock.applicationInfo = new ApplicationInfo();
        clock.applicationInfo.packageName = clock.packageName;
        // Marked as a system app, while the notes package has no such flags. The payload must list
        // the clock and must not list notes.
        clock.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(clock);
        // This command takes no data, so null is pushed.
        JsonObject result = push("fetch_system_apps", null);
        assertEquals("success", result.get("status").getAsString());
        String payload = result.getAsJsonArray("payload").toString();
        assertTrue(payload.contains("com.example.clock"));
        assertFalse(payload.contains(NOTES));
    }

    @Test
    public void appsInstalledReportsTheDeviceState() throws Exception {
        JsonObject result = push("apps_installed", null);
        // Only the result status is checked for this command.
        assertEquals("success", result.get("status").getAsString());
    }

    /**
     * Makes the app's admin both active admin and device owner in the shadow policy manager, which
     * the managed-device tests need.
     */
    private void makeDeviceOwner() {
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    /**
     * Returns null until the server holds a result with data, so idleUntil can poll it without
     * null checks.
     */
    private String state(String messageId) {
        JsonObject result = server.result(messageId);
        return result == null || !result.getAsJsonObject("result").has("data") ? null
                : result.getAsJsonObject("result").getAsJsonObject("data").get("state").getAsString();
    }

    /**
     * Adds the downloads provider package. Tests that expect a DownloadManager request add it
     * before the push.
     */
    private void installDownloadProvider() {
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(context.getPackageManager()).installPackage(downloads);
    }

    /**
     * The package manager makes its installer on first use without a lock; taken here first, before the app's worker
     * threads ask for it, so that both see the same one.
     */
    private PackageInstaller packageInstaller() {
        return context.getPackageManager().getPackageInstaller();
    }

    /** Pushes a silent install of the notes app to a managed device and lets its download end with the status. */
    private AppInfo silentInstallDownloaded(int downloadStatus) throws Exception {
        packageInstaller();
        makeDeviceOwner();
        startAlwaysRunningService();
        installDownloadProvider();
        JsonObject data = data("package", NOTES, "app_name", "Notes", "apk", "/apps/notes.apk");
        data.addProperty("silent", true);
        assertEquals("transmitted", push("app_install", data).getAsJsonObject("data").get("state").getAsString());
        // Waits for status 4. After that, the record's download id is used below to look up the
        // queued request.
        TestEnrollment.idleUntil(() -> stored(NOTES).getStatus() == 4);
        AppInfo app = stored(NOTES);
        assertEquals(4, app.getStatus());

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(app.getDownloadId());
        // The request URL is the server path with an authToken query appended.
        assertTrue(shadowOf(request).getUri().toString().startsWith(server.url() + "/apps/notes.apk?authToken="));
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // A small file starting with PK is written at the request's destination, so the completion
        // handling finds a file there.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        // The status is set before the completion broadcast. A successful one leads to an
        // installer session; a failed one puts the record back to status 3.
        shadowOf(request).setStatus(downloadStatus);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, app.getDownloadId()));
        return app;
    }

    @Test
    public void silentAppInstallDownloadsInstallsAndReportsOnAManagedDevice() throws Exception {
        AppInfo app = silentInstallDownloaded(DownloadManager.STATUS_SUCCESSFUL);
        PackageInstaller installer = packageInstaller();
        // Waits for an installer session for the notes package; by then the record is at status 1.
        TestEnrollment.idleUntil(() -> !installer.getAllSessions().isEmpty());
        assertEquals(NOTES, installer.getAllSessions().get(0).getAppPackageName());
        assertEquals(1, stored(NOTES).getStatus());

        // Nothing really installs the session's package, so it is registered by hand before the
        // added broadcast.
        installNotes();
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
        TestEnrollment.idleUntil(() -> "success".equals(state(app.getMessageId())));
        assertEquals("success", state(app.getMessageId()));
        assertEquals(0, stored(NOTES).getStatus());
        // Only one device is enrolled, so the first device entry is this one. Its appInstalled key
        // shows the server was told about the new app.
        JsonObject device = server.devices().values().iterator().next();
        TestEnrollment.idleUntil(() -> device.has("appInstalled/" + NOTES));
        assertTrue("server told of the new app", device.has("appInstalled/" + NOTES));
    }

    @Test
    public void aFailedDownloadWaitsForTheNextTry() throws Exception {
        silentInstallDownloaded(DownloadManager.STATUS_FAILED);
        TestEnrollment.idleUntil(() -> stored(NOTES).getStatus() == 3);
        assertEquals(3, stored(NOTES).getStatus());
        // No installer session was opened after the failed download.
        assertTrue(packageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void newVersionRemindsOfTheUpdate() throws Exception {
        JsonObject data = data("url", "/apk/agent.apk");
        // This versionCode is far above any small one, so the offered version is newer than the
        // running app.
        data.addProperty("versionCode", 1000000);
        JsonObject result = push("new_version", data);
        assertEquals("success", result.get("status").getAsString());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent inside the content PendingIntent of notification 66; its data is the
        // update's absolute URL.
        Intent open = shadowOf(shadowOf(nm).getNotification(66).contentIntent).getSavedIntent();
        assertEquals(server.url() + "/apk/agent.apk", open.getDataString());
    }

    @Test
    public void newVersionWithoutUrlFails() throws Exception {
        JsonObject result = push("new_version", new JsonObject());
        assertEquals("fail", result.get("status").getAsString());
        // The failure names the missing url field.
        assertTrue(result.getAsJsonObject("data").has("url"));
    }

    @Test
    public void refreshKioskRestartsTheKioskScreen() throws Exception {
        makeDeviceOwner();
        installNotes();
        // A kiosk policy that allows only the notes app, with the device shown as already in lock
        // task mode.
        new PrefManager(context).setKioskPolicy("{\"_id\":\"k1\",\"allowedApps\":[\"" + NOTES + "\"]}");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        JsonObject result = push("refresh_kiosk", null);
        assertEquals("success", result.get("status").getAsString());

        List<Intent> kiosks = new ArrayList<>();
        Intent started;
        // Drains every started activity and keeps only the starts aimed at KioskActivity.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(KioskActivity.class.getName())) {
                kiosks.add(started);
            }
        }
        // The refresh starts the kiosk screen twice.
        assertEquals(2, kiosks.size());
        // the latest start comes first
        assertTrue("emptied first", kiosks.get(1).getStringArrayListExtra("kiosk_packages").isEmpty());
        // Builds the screen from the start that lists notes. Clicking the first child of the first
        // row must launch the notes package.
        Intent kiosk = kiosks.get(0);
        assertTrue(kiosk.getStringArrayListExtra("kiosk_packages").contains(NOTES));
        KioskActivity screen = Robolectric.buildActivity(KioskActivity.class, kiosk).setup().get();
        ViewGroup apps = screen.findViewById(R.id.main);
        ViewGroup row = (ViewGroup) apps.getChildAt(0);
        row.getChildAt(0).performClick();
        assertEquals(NOTES, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void refreshKioskIsNotApplicableOnAPlainDevice() throws Exception {
        JsonObject result = push("refresh_kiosk", null);
        // Without device owner and a kiosk policy, the refresh fails.
        assertEquals("fail", result.get("status").getAsString());
    }

    @Test
    public void appRestoreOnASamsungDeviceFetchesTheBackupAndReports() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        JsonObject backup = data("packageName", NOTES, "createdAt", "2026-12-01T10:00:00.000Z");
        JsonObject data = data("link", "/applicationbackupfiles/b1");
        data.add("backupDetails", backup);
        // Pushed directly so its id can be used to wait for the result, which only arrives after
        // the alarm runs.
        String id = server.push(context, "app_restore", data, TestEnrollment.USER).get("_id").getAsString();
        PersistentQueue<AppRestoreInfo> restores = new QueueManager(context).restoreInfoQueue(TestEnrollment.USER);
        // The command only puts one restore item in this user's queue.
        TestEnrollment.idleUntil(() -> restores.getItemCount() == 1);
        assertEquals(1, restores.getItemCount());

        // the periodic check fires and works through the queues
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        // The backup file was fetched from the server before the restore was tried.
        assertNotNull(server.last("GET", "/applicationbackupfiles/b1"));
        // the unlicensed Knox stand-in restores nothing
        assertEquals("Cannot restore " + NOTES, server.result(id).getAsJsonObject("result").get("message").getAsString());
        // The item leaves the queue even though the restore failed.
        assertEquals(0, restores.getItemCount());
    }

    @Test
    public void appInstallOfAnOlderVersionIsRejected() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = NOTES;
        // Version 12 is installed while version 10 is offered, so the install is refused and the
        // record is stored with status 5.
        notes.versionCode = 12;
        shadowOf(context.getPackageManager()).installPackage(notes);
        JsonObject data = data("package", NOTES, "apk", "/apps/notes.apk");
        data.addProperty("versionCode", 10);
        JsonObject result = push("app_install", data);
        assertEquals("Device has a newer version", result.get("message").getAsString());
        assertEquals(5, stored(NOTES).getStatus());
    }

    @Test
    public void silentSelfUpdateIsDownloadedOncePerMessage() throws Exception {
        makeDeviceOwner();
        installDownloadProvider();
        JsonObject data = data("package", context.getPackageName(), "apk", "/apps/agent.apk");
        data.addProperty("silent", true);
        data.addProperty("versionCode", 1000000);
        // The command is queued on the server and its push intent is built by hand, so the very
        // same command can be broadcast twice.
        JsonObject command = server.queueCommand("app_install", data, TestEnrollment.USER);
        context.sendOrderedBroadcast(MdmServer.pushIntent(context, "app_install", command), null);
        // Emptiness is checked first because stored throws on an empty list.
        TestEnrollment.idleUntil(() -> !new AppInfoStore(context).getAppInfosByPackage(context.getPackageName()).isEmpty()
                && stored(context.getPackageName()).getStatus() == 4);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request exists after the first delivery.
        assertEquals(1, shadowOf(dm).getRequestCount());

        // the same command again (e.g. fetched as a waiting command) starts no second download
        context.sendOrderedBroadcast(MdmServer.pushIntent(context, "app_install", command), null);
        // A condition that never holds makes idleUntil idle as long as it allows, giving the
        // second delivery every chance to queue a download.
        TestEnrollment.idleUntil(() -> false);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    /**
     * A blacklist that could not be enforced when it came (the device was not yet managed) is enforced at the next
     * package install.
     */
    @Test
    public void aBlacklistedAppIsHiddenWhenInstalled() throws Exception {
        startAlwaysRunningService();
        JsonObject restriction = new JsonObject();
        restriction.addProperty("feature", "install_blacklists");
        JsonArray blacklist = new JsonArray();
        blacklist.add(NOTES);
        restriction.add("arrayValue", blacklist);
        JsonObject policy = data("name", "no notes");
        policy.add("criteria", new JsonArray());
        JsonArray restrictions = new JsonArray();
        restrictions.add(restriction);
        policy.add("restrictions", restrictions);
        JsonObject data = data("from", "always");
        data.add("policy", policy);
        // Pushed while the app is not yet device owner, so the install blacklist pref stays empty.
        push("add_policy", data);
        assertTrue("not blocked while unmanaged", new PrefManager(context).getAppBlacklist("install").isEmpty());

        // The app becomes device owner only now, after the policy has arrived.
        makeDeviceOwner();

        installNotes();
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        // Waits until the newly added package is hidden through the device policy manager.
        TestEnrollment.idleUntil(() -> dpm.isApplicationHidden(admin, NOTES));
        assertTrue(dpm.isApplicationHidden(admin, NOTES));
    }

    @Test
    public void silentAppUninstallOnAManagedDeviceGoesToThePackageInstaller() throws Exception {
        makeDeviceOwner();
        installNotes();
        PackageInstaller installer = packageInstaller();
        JsonObject data = data("package", NOTES);
        data.addProperty("silent", true);
        assertEquals("transmitted", push("app_uninstall", data).getAsJsonObject("data").get("state").getAsString());
        // A silent uninstall on a managed device goes through the package installer, whose shadow
        // records the status receiver for the package.
        TestEnrollment.idleUntil(() -> shadowOf(installer).getLastUninstalledStatusReceiver(NOTES) != null);
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver(NOTES));
    }

    @Test
    public void appInstallFromGooglePlayOfAnInstalledAppSucceeds() throws Exception {
        installNotes();
        JsonObject result = push("app_install", data("package", NOTES, "app_name", "Notes"));
        // No apk is given and the package is already present, so the install succeeds at once and
        // the record is stored with status 2.
        assertEquals("success", result.getAsJsonObject("data").get("state").getAsString());
        assertEquals(2, stored(NOTES).getStatus());
    }

    @Test
    public void newVersionOnASamsungDeviceDownloadsTheUpdate() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        installDownloadProvider();
        JsonObject data = data("url", "/apk/agent.apk");
        data.addProperty("versionCode", 1000000);
        assertEquals("success", push("new_version", data).get("status").getAsString());
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // On this manufacturer the update is downloaded right away, as exactly one request.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().startsWith(server.url() + "/apk/agent.apk?authToken="));
        // The request carries the auth token in its URL, and the file is saved as
        // downloads/mdm.apk.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("downloads/mdm.apk"));
    }
}
