package com.lannomex.android.bormdm.app.management.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;

/**
 * The server's commands about apps, each pushed by the server stand-in to the app's GCM receiver, and the package
 * broadcasts the app answers to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest {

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

    private JsonObject push(String type, JsonObject data) throws InterruptedException {
        String id = server.push(context, type, data, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertNotNull(type + " answered", server.result(id));
        return server.result(id).getAsJsonObject("result");
    }

    private static JsonObject data(String... pairs) {
        JsonObject data = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.addProperty(pairs[i], pairs[i + 1]);
        }
        return data;
    }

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

    private AppInfo stored(String packageName) {
        return new AppInfoStore(context).getAppInfosByPackage(packageName).get(0);
    }

    @Test
    public void appInstallFromUrlAwaitsTheUser() throws Exception {
        JsonObject result = push("app_install", data("package", NOTES, "app_name", "Notes", "apk", "/apps/notes.apk"));
        assertEquals("success", result.get("status").getAsString());
        assertEquals("transmitted", result.getAsJsonObject("data").get("state").getAsString());
        AppInfo app = stored(NOTES);
        assertEquals(3, app.getStatus());
        assertEquals(server.url() + "/apps/notes.apk", app.getUrl());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(123123));
    }

    @Test
    public void appInstallWithoutPackageFails() throws Exception {
        JsonObject result = push("app_install", data("apk", "/apps/notes.apk"));
        assertEquals("fail", result.get("status").getAsString());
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
        TestEnrollment.runStartedServices();
    }

    @Test
    public void appUninstallIsReportedWhenThePackageGoes() throws Exception {
        startAlwaysRunningService();
        installNotes();
        JsonObject result = push("app_uninstall", data("package", NOTES, "app_name", "Notes"));
        assertEquals("transmitted", result.getAsJsonObject("data").get("state").getAsString());
        String id = stored(NOTES).getMessageId();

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
        assertEquals("success", result.getAsJsonObject("data").get("state").getAsString());
    }

    @Test
    public void startAppLaunchesIt() throws Exception {
        installNotes();
        JsonObject result = push("start_app", data("package", NOTES));
        assertEquals("success", result.get("status").getAsString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NOTES, started.getComponent().getPackageName());
    }

    @Test
    public void startAppOfAMissingAppFails() throws Exception {
        JsonObject result = push("start_app", data("package", NOTES));
        assertEquals("Application is not installed", result.get("message").getAsString());
    }

    @Test
    public void stopAppIsNotSupportedOnAPlainDevice() throws Exception {
        installNotes();
        JsonObject result = push("stop_app", data("package", NOTES));
        assertEquals("Stop application is not supported for this device", result.get("message").getAsString());
    }

    @Test
    public void appMostUsageAnswersTheType() throws Exception {
        JsonObject result = push("app_most_usage", data("type", "cpu"));
        assertEquals("success", result.get("status").getAsString());
        assertEquals("cpu", result.get("type").getAsString());
        assertTrue(result.get("appList").isJsonArray());
    }

    @Test
    public void appMostUsageOfAnUnknownTypeFails() throws Exception {
        JsonObject result = push("app_most_usage", data("type", "disk"));
        assertEquals("Invalid Usage Handler Type disk", result.get("message").getAsString());
    }

    @Test
    public void appUsagePerMonthAnswers() throws Exception {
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
        clock.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(clock);
        JsonObject result = push("fetch_system_apps", null);
        assertEquals("success", result.get("status").getAsString());
        String payload = result.getAsJsonArray("payload").toString();
        assertTrue(payload.contains("com.example.clock"));
        assertFalse(payload.contains(NOTES));
    }

    @Test
    public void appsInstalledReportsTheDeviceState() throws Exception {
        JsonObject result = push("apps_installed", null);
        assertEquals("success", result.get("status").getAsString());
    }
}
