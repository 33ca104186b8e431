package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.model.IntHolder;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app catalog: apps the server asks to install or remove (app_install / app_uninstall pushes)
 * are listed in its tabs, opened from the app's notification, and acted on by a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    /**
     * The same application context serves the enrollment, the package manager shadow and the
     * system services.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnrollment.enroll(context);
        // The test JVM keeps the open catalog database from the previous test; a new device has none.
        new QueueManager(context).appInfoQueue().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void install(String packageName) throws Exception {
        install(packageName, 1);
    }

    /**
     * The versionCode is what the app compares with a pushed version; with the one-argument form
     * it is 1.
     */
    private void install(String packageName, int versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        // A ".Main" activity with a MAIN/LAUNCHER filter gives the package a launchable entry, so
        // a tap on an installed app can resolve an activity to start.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Pushes the command and returns the catalog intent of the notification the app shows for it. */
    private Intent push(String type, String packageName, String appName) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("package", packageName);
        data.addProperty("app_name", appName);
        return push(type, data);
    }

    /**
     * Waits until both the server has an answer and notification 123123 is posted; the answer's
     * data must have the state "transmitted".
     */
    private Intent push(String type, JsonObject data) throws Exception {
        String id = server.push(context, type, data, TestEnrollment.USER).get("_id").getAsString();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestEnrollment.idleUntil(() -> server.result(id) != null && shadowOf(nm).getNotification(123123) != null);
        assertEquals("transmitted", server.result(id).getAsJsonObject("result").getAsJsonObject("data").get("state").getAsString());
        // The PendingIntent's saved intent is what a tap on the notification would launch; it must
        // carry the CATALOG action.
        Intent intent = shadowOf(shadowOf(nm).getNotification(123123).contentIntent).getSavedIntent();
        assertEquals("com.lannomex.android.action.CATALOG", intent.getAction());
        return intent;
    }

    private ListView list(CatalogActivity activity, String tab) {
        // executePendingTransactions runs the tab's fragment commit at once, so findFragmentByTag
        // finds it with its view attached.
        activity.selectTab(tab);
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.appListView);
    }

    /**
     * Asks the adapter for a new row view (no recycled view) and reads its name text, without
     * relying on the ListView's layout.
     */
    private String nameAt(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.appRowName))
                .getText().toString();
    }

    @Test
    public void appToInstallIsListedAndTakenToTheStoreThenOpenedOnceInstalled() throws Exception {
        Intent notification = push("app_install", "com.example.notes", "Notes");
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class, notification).setup().get();
        // Opened from an install notification, the catalog starts on the needInstall tab.
        assertEquals("needInstall", activity.getTabHost().getSelectedTab().getTag());
        ListView needInstall = list(activity, "needInstall");
        assertEquals(1, needInstall.getAdapter().getCount());
        assertEquals("Notes", nameAt(needInstall, 0));

        // This push has no "apk" field, so the tap is expected to open the store page for the
        // package.
        needInstall.performItemClick(null, 0, 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.notes", store.getDataString());

        install("com.example.notes");
        // A new activity reads the catalog again; the app now lists Notes under installed and
        // launches it on a tap.
        activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        ListView installed = list(activity, "installed");
        assertEquals("Notes", nameAt(installed, 0));
        installed.performItemClick(null, 0, 0);
        assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(0, list(activity, "needInstall").getAdapter().getCount());
    }

    @Test
    public void appToRemoveIsListedAndRemovedOnATap() throws Exception {
        install("com.example.games");
        Intent notification = push("app_uninstall", "com.example.games", "Games");
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class, notification).setup().get();
        assertEquals("needUninstall", activity.getTabHost().getSelectedTab().getTag());
        ListView needUninstall = list(activity, "needUninstall");
        assertEquals("Games", nameAt(needUninstall, 0));

        needUninstall.performItemClick(null, 0, 0);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.games", delete.getDataString());

        // Removes the package from the shadow package manager, as the system would after the
        // delete request.
        shadowOf(context.getPackageManager()).deletePackage("com.example.games");
        activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        assertEquals(0, list(activity, "needUninstall").getAdapter().getCount());
        assertEquals("Games", nameAt(list(activity, "uninstalled"), 0));
    }

    @Test
    public void failedActionIsToldToThePerson() {
        // Posting an IntHolder on the default EventBus while a catalog is open must show the
        // install/uninstall error toast.
        Robolectric.buildActivity(CatalogActivity.class).setup();
        EventBus.getDefault().post(new IntHolder(2));
        assertEquals(context.getString(R.string.app_install_uninstall_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appFromTheServerIsDownloadedOnATap() throws Exception {
        // A package named like the system download provider is installed first, so the package
        // manager reports one on the device.
        install("com.android.providers.downloads");
        JsonObject data = new JsonObject();
        data.addProperty("package", "com.example.notes");
        data.addProperty("app_name", "Notes");
        data.addProperty("apk", "/files/notes.apk");
        // This push has an "apk" path on the server, so the tap is expected to start a download
        // instead of opening the store.
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class, push("app_install", data))
                .setup().get();
        ListView needInstall = list(activity, "needInstall");
        assertEquals("Notes", nameAt(needInstall, 0));

        needInstall.performItemClick(null, 0, 0);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String url = null;
        // Scans the request ids from 1 up to the request count and keeps the last request whose
        // URI names the apk path.
        for (long id = 1; id <= shadowOf(dm).getRequestCount(); id++) {
            String requested = shadowOf(shadowOf(dm).getRequest(id)).getUri().toString();
            if (requested.contains("/files/notes.apk")) {
                url = requested;
            }
        }
        // The download URL is the server URL, then the apk path, then an authToken query holding
        // the stored JWT.
        assertEquals(server.url() + "/files/notes.apk?authToken=" + new PrefManager(context).getJwtToken(), url);
        View row = needInstall.getAdapter().getView(0, null, needInstall);
        assertEquals(context.getString(R.string.app_status_downloading),
                ((TextView) row.findViewById(R.id.appRowStatus)).getText().toString());
    }

    @Test
    public void versionOlderThanTheDevicesIsRefusedAndNotOffered() throws Exception {
        // With version 7 installed and version 3 pushed, the device answers with an error. The app
        // still lists the entry, marks it as a newer version on the device, and a tap on it starts
        // nothing.
        install("com.example.games", 7);
        JsonObject data = new JsonObject();
        data.addProperty("package", "com.example.games");
        data.addProperty("app_name", "Games");
        data.addProperty("versionCode", 3);
        String id = server.push(context, "app_install", data, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        JsonObject result = server.result(id).getAsJsonObject("result");
        assertEquals("error", result.get("status").getAsString());
        assertEquals("Device has a newer version", result.get("message").getAsString());

        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        ListView needInstall = list(activity, "needInstall");
        View row = needInstall.getAdapter().getView(0, null, needInstall);
        assertEquals(context.getString(R.string.app_status_newer_version),
                ((TextView) row.findViewById(R.id.appRowStatus)).getText().toString());
        needInstall.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
