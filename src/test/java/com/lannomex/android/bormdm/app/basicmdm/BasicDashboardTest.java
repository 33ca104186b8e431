/*
 * Tests the dashboard of an enrolled agent end to end under Robolectric, against an in-process
 * MdmServer. Each test opens the activity, clicks its views, answers the screens it started with a
 * made-up result, and checks both the UI state and the requests the server received. setUp enrolls
 * a new device, makes the agent profile owner, grants fine location, reports a precise GPS
 * position and clears two static caches; tearDown stops the server. open() sets the shared
 * controller, and answer() and the recreation test drive that same controller, so they must run
 * after open(). Server requests are awaited by polling with TestEnrollment.idleUntil before they
 * are read.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.provider.Settings;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.queue.QueueManager;
import com.lannomex.android.bormdm.app.queue.QueueProcessor;
import com.lannomex.android.bormdm.app.services.AvailabilityCheckerService;
import com.lannomex.android.bormdm.app.services.QueueJobService;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.BasicCustomerListActivity;
import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.lannomex.android.bormdm.app.activities.BasicQuickMessageActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.GetDetailActivity;
import com.lannomex.android.bormdm.app.activities.PhotoSendingPreviewActivity;
import com.lannomex.android.bormdm.app.management.log.LogWriter;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The dashboard of an enrolled device, opened as the enrollment navigator opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicDashboardTest {

    private Application context;
    /**
     * Enrolled again for each test. Some tests stop or restart it part way through.
     */
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Enrollment stores the credentials for TestEnrollment.USER, which the tests compare
        // against and use to find the queue.
        server = TestEnrollment.enroll(context);
        // The agent as owner of a work profile: the dashboard asks no Samsung licence there (the Knox stand-in
        // never grants one).
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(admin);
        dpm.setProfileOwner(admin);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An accuracy of 5 m gives a precise position. The poor-position test replaces it with a
        // 300 m one.
        fix(41.0082, 28.9784, 5f);
        // The dashboard keeps its navigator across instances; a new device starts without one.
        Field navigator = BasicDashboardActivity.class.getDeclaredField("enrollmentManager");
        navigator.setAccessible(true);
        // The target is null because the field is static.
        navigator.set(null, null);
        // The file provider keeps the roots it read, which hold the previous test's data directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map in FileProvider. It is cleared as a raw map because its
        // entry types are not needed, and the next lookup then reads its paths again.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reports a GPS position through the shadow location manager. The provider is enabled first,
     * then the location is delivered with the current wall-clock time, so its age is close to zero
     * when it is read.
     */
    private void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Set by open(). It stays on the last activity built, including the one made by recreate().
     */
    private ActivityController<BasicDashboardActivity> controller;

    /**
     * setup() runs create, start and resume. The intent names only the class and has no extras.
     */
    private BasicDashboardActivity open() {
        controller = Robolectric.buildActivity(BasicDashboardActivity.class,
                new Intent(context, BasicDashboardActivity.class)).setup();
        return controller.get();
    }

    /** The answer of a screen the dashboard started, with the pause and resume around it. */
    private void answer(Intent started, int resultCode, Intent data) {
        // The result is delivered while the activity is stopped, and restart and resume follow it,
        // so onActivityResult runs before onResume as on a real return.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, resultCode, data);
        controller.restart().resume();
    }

    /**
     * Polls until the server has received a request to /devicescommands/manual whose body holds
     * the type in quotes, then returns the last such request. Quoting it keeps a type from
     * matching inside a longer value.
     */
    private MdmServer.Received manual(String type) throws InterruptedException {
        // A one-element array lets the lambda store the match, since a captured local must be
        // effectively final.
        final MdmServer.Received[] found = new MdmServer.Received[1];
        TestEnrollment.idleUntil(() -> {
            for (MdmServer.Received r : server.received()) {
                if (r.path.equals("/devicescommands/manual") && r.body.contains("\"" + type + "\"")) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The screen of that class the dashboard started last, passing over the others it started on resuming. */
    private static Intent started(Activity activity, String className) {
        Intent found = null;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(className)) {
                found = next;
            }
        }
        return found;
    }

    @Test
    public void showsUserNameAndVersion() {
        BasicDashboardActivity dashboard = open();
        assertFalse(dashboard.isFinishing());
        assertEquals(TestEnrollment.USER,
                ((TextView) dashboard.findViewById(R.id.basicDashboardBottomUsernameTextview)).getText().toString());
        // Only the leading v of the version label is checked.
        assertTrue(((TextView) dashboard.findViewById(R.id.basicVersionNumberTextView)).getText().toString().startsWith("v"));
    }

    @Test
    public void checkInAtCustomerAndCheckOut() throws Exception {
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.checkinButton).performClick();
        Intent list = shadowOf(dashboard).getNextStartedActivity();
        // Check-in on a newly enrolled device opens the customer list.
        assertEquals(BasicCustomerListActivity.class.getName(), list.getComponent().getClassName());

        JsonObject job = new JsonObject();
        job.addProperty("_id", "c1");
        job.addProperty("name", "Acme");
        // The list's answer is the customer as JSON text under selectedCustomer; only _id and name
        // are given here.
        answer(list, Activity.RESULT_OK, new Intent().putExtra("selectedCustomer", job.toString()));

        MdmServer.Received checkIn = manual("Check-in");
        assertNotNull(checkIn);
        PrefManager prefs = new PrefManager(context);
        assertNotNull(prefs.getWorkSessionId());
        // The check-in request carries the work session id that the dashboard stored.
        assertTrue(checkIn.body.contains(prefs.getWorkSessionId()));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.chronometer).getVisibility());
        // While checked in, the timer shows and travel is disabled.
        assertFalse(dashboard.findViewById(R.id.travelButton).isEnabled());

        // A second tap while checked in opens a list of break choices, and item 0 is picked.
        dashboard.findViewById(R.id.checkinButton).performClick();
        AlertDialog breaks = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(breaks).clickOnItem(0);
        // The detail screen is polled for instead of being read straight away.
        TestEnrollment.idleUntil(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent detail = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(GetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("metaData").contains("Check-out"));

        GetDetailActivity form = Robolectric.buildActivity(GetDetailActivity.class, detail).setup().get();
        // The real form is built from the dashboard's intent and sent, and that send produces the
        // Check-out request.
        form.findViewById(R.id.detailSendButton).performClick();
        MdmServer.Received checkOut = manual("Check-out");
        // The latitude is the one reported in setUp.
        assertEquals("sent with the current fix", 41.0082,
                checkOut.json().getAsJsonObject("location").get("latitude").getAsDouble(), 0);
        // The form's own result goes back to the dashboard, which then clears the session, hides
        // the timer and shows the location-sent toast.
        answer(detail, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertNull(prefs.getWorkSessionId());
        assertEquals(View.GONE, dashboard.findViewById(R.id.chronometer).getVisibility());
        assertEquals(dashboard.getString(R.string.location_sent_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void travelStartsAndFinishes() throws Exception {
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.travelButton).performClick();
        // Confirming the dialog starts travel, and Travel-Start carries the new travel session id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MdmServer.Received start = manual("Travel-Start");
        PrefManager prefs = new PrefManager(context);
        assertTrue(start.body.contains(prefs.getTravelSessionId()));
        // Waits for the UI to update: during travel, check-in is disabled and the button offers to
        // finish.
        TestEnrollment.idleUntil(() -> !dashboard.findViewById(R.id.checkinButton).isEnabled());
        assertEquals(dashboard.getString(R.string.finish_travel), ((TextView) dashboard.findViewById(R.id.travelButton)).getText().toString());
        assertFalse(dashboard.findViewById(R.id.checkinButton).isEnabled());

        dashboard.findViewById(R.id.travelButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(manual("Travel-Finish"));
        // After Travel-Finish, check-in is enabled again, the travel session id is cleared and the
        // button offers to start.
        TestEnrollment.idleUntil(() -> dashboard.findViewById(R.id.checkinButton).isEnabled());
        assertNull(prefs.getTravelSessionId());
        assertEquals(dashboard.getString(R.string.start_travel), ((TextView) dashboard.findViewById(R.id.travelButton)).getText().toString());
    }

    @Test
    public void locationSentWithFresherFixWhenLastIsPoor() throws Exception {
        // A 300 m position is reported before opening, so the last known location is poor when the
        // button is pressed.
        fix(41.0082, 28.9784, 300f);
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.basicLocationButton).performClick();
        assertEquals(dashboard.getString(R.string.location_requesting_message), ShadowToast.getTextOfLatestToast());
        // The click only asks for a new location: a toast says so and the Location command is
        // written to the log file named lcbor.
        String log = new String(Files.readAllBytes(new File(LogWriter.getInstance(context).getLogDir(), "lcbor").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("\"command\":\"Location\""));

        // An 8 m position arrives, and the dashboard then sends it with a PUT. The latitude is the
        // new one, not the poor one.
        fix(41.0090, 28.9790, 8f);
        final MdmServer.Received[] update = new MdmServer.Received[1];
        TestEnrollment.idleUntil(() -> (update[0] = server.last("PUT", "/devicescommands/manual/")) != null);
        assertNotNull(update[0]);
        JsonObject sent = update[0].json();
        assertEquals("Location", sent.get("type").getAsString());
        assertEquals(41.0090, sent.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void photoHandedToMessagingForTheAdmin() throws Exception {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        // A resolver for the image-capture action is registered so the dashboard finds an app to
        // start. The package and class names only have to exist for resolution.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.basicPhotoButton).performClick();
        Intent capture = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Three bytes are written at the path the dashboard chose, so there is a photo file when
        // the result comes back.
        Files.write(new File(dashboard.photoPath).toPath(), new byte[] {1, 2, 3});

        answer(capture, Activity.RESULT_OK, null);
        // The dashboard may start other screens while it resumes; the helper passes over them and
        // takes the preview.
        Intent preview = started(dashboard, PhotoSendingPreviewActivity.class.getName());
        assertEquals(PhotoSendingPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(dashboard.photoPath, preview.getStringExtra("file_path"));

        // The preview returns a description. The dashboard then broadcasts SEND_MESSAGE to admin,
        // with the description as content, the photo as attachment and Photo in meta. The last
        // such broadcast is taken.
        answer(preview, Activity.RESULT_OK, new Intent().putExtra("description", "broken door"));
        Intent message = null;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ("com.lannomex.android.action.SEND_MESSAGE".equals(sent.getAction())) {
                message = sent;
            }
        }
        assertNotNull(message);
        assertEquals("admin", message.getStringExtra("receiver"));
        assertEquals("broken door", message.getStringExtra("content"));
        assertEquals(dashboard.photoPath, message.getStringExtra("attachment_path"));
        assertTrue(message.getStringExtra("meta").contains("Photo"));
    }

    @Test
    public void quickMessageScreenOpens() {
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.basicQuickMessageButton).performClick();
        Intent quick = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BasicQuickMessageActivity.class.getName(), quick.getComponent().getClassName());
    }

    @Test
    public void connectionCheckShowsServerReached() throws Exception {
        BasicDashboardActivity dashboard = open();
        TextView status = dashboard.findViewById(R.id.basicConnectionCheckButton);
        // The dashboard checks the connection when it opens. Waiting for both a status text and a
        // GET / makes sure that first check is done before the tap.
        TestEnrollment.idleUntil(() -> !status.getText().toString().isEmpty()
                && server.last("GET", "/") != null);
        // The text is cleared so that the wait below only sees the new result.
        status.setText("");
        status.performClick();
        assertEquals(dashboard.getString(R.string.connection_checking_message), ShadowToast.getTextOfLatestToast());
        TestEnrollment.idleUntil(() -> !status.getText().toString().isEmpty());
        assertEquals(dashboard.getString(R.string.connection_available), status.getText().toString());
    }

    @Test
    public void connectionCheckWithServerDownOpensWifiSettings() throws Exception {
        // The server is stopped before opening, so the check fails.
        server.stop();
        BasicDashboardActivity dashboard = open();
        TextView status = dashboard.findViewById(R.id.basicConnectionCheckButton);
        status.setText("");
        // Screens started while opening are dropped, so only starts from the click are searched.
        shadowOf(dashboard).clearNextStartedActivities();
        // The tap goes to the layout around the status, not the status view itself.
        dashboard.findViewById(R.id.basicConnectionCheckerLayout).performClick();
        TestEnrollment.idleUntil(() -> !status.getText().toString().isEmpty());
        assertEquals(dashboard.getString(R.string.connection_lost), status.getText().toString());
        Intent wifi = null;
        Intent next;
        while ((next = shadowOf(dashboard).getNextStartedActivity()) != null) {
            // Wi-Fi settings are started by action only, with no component, so they are matched by
            // action.
            if (Settings.ACTION_WIFI_SETTINGS.equals(next.getAction())) {
                wifi = next;
            }
        }
        assertNotNull(wifi);
    }

    @Test
    public void checkInWhileServerIsDownIsSentWhenBackOnline() throws Exception {
        BasicDashboardActivity dashboard = open();
        // The server is stopped after opening, so the dashboard is up but the check-in cannot
        // reach the server.
        server.stop();
        dashboard.findViewById(R.id.checkinButton).performClick();
        answer(shadowOf(dashboard).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("selectedCustomer", "{\"_id\":\"c2\",\"name\":\"Depot\"}"));
        PersistentQueue<BasicMdmItem> queue = new QueueManager(context).basicMdmQueue(TestEnrollment.USER);
        TestEnrollment.idleUntil(() -> queue.getItemCount() == 1);
        // The unsent check-in is held as exactly one item in the user's persistent basic queue.
        assertEquals(1, queue.getItemCount());

        server.restart();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(QueueJobService.class.getName())) {
                job = pending;
            }
        }
        // The pending QueueJobService job needs some network, of any type. If no such job is
        // pending, job stays null and this call throws.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // The job is run by hand with null parameters, and it starts AvailabilityCheckerService.
        Robolectric.buildService(QueueJobService.class).create().get().onStartJob(null);
        Intent checker = shadowOf(context).getNextStartedService();
        assertEquals(AvailabilityCheckerService.class.getName(), checker.getComponent().getClassName());
        // What that service runs after its periodic checks (these ask the parent profile's lock settings, which
        // the test host does not have).
        new QueueProcessor(context).processAll();

        MdmServer.Received checkIn = manual("Check-in");
        assertNotNull(checkIn);
        assertTrue(checkIn.body.contains("Depot"));
        TestEnrollment.idleUntil(() -> queue.getItemCount() == 0);
        // The queued check-in reaches the server with its customer, Depot, and the queue empties.
        assertEquals(0, queue.getItemCount());
    }

    @Test
    public void signedOutDashboardSendsBackToEnrollment() {
        // With the credentials cleared, the dashboard finishes while opening and starts
        // enrollment.
        new PrefManager(context).clearCredentials();
        BasicDashboardActivity dashboard = open();
        assertTrue(dashboard.isFinishing());
        assertNotNull(started(dashboard, EnrollmentActivity.class.getName()));
    }

    @Test
    public void breakChoicesFollowTimeWorked() throws Exception {
        PrefManager prefs = new PrefManager(context);
        prefs.setWorkSessionId("s1");
        // A session opened 50 minutes ago with a job set, so the check-in button offers breaks.
        prefs.setWorkSessionTimestamp(System.currentTimeMillis() - 50 * 60 * 1000L);
        prefs.setJobJson("{\"_id\":\"c3\"}");
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.checkinButton).performClick();
        AlertDialog breaks = ShadowAlertDialog.getLatestAlertDialog();
        // At 50 minutes the list has four entries; the fourth, index 3, puts break 45 into
        // metaData.
        assertEquals(4, breaks.getListView().getAdapter().getCount());
        shadowOf(breaks).clickOnItem(3);
        Intent[] started = new Intent[1];
        TestEnrollment.idleUntil(() -> (started[0] = started(dashboard, GetDetailActivity.class.getName())) != null);
        Intent detail = started[0];
        assertTrue(detail.getStringExtra("metaData"), detail.getStringExtra("metaData").contains("\"break\":45"));
        // durationData shows the 50 minutes worked as 00:50.
        assertEquals("00:50", detail.getStringExtra("durationData"));
    }

    @Test
    public void cancelledPhotoIsDeleted() throws Exception {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.basicPhotoButton).performClick();
        Intent capture = shadowOf(dashboard).getNextStartedActivity();
        File photo = new File(dashboard.photoPath);
        Files.write(photo.toPath(), new byte[] {1, 2, 3});

        answer(capture, Activity.RESULT_CANCELED, null);
        assertEquals(dashboard.getString(R.string.canceled), ShadowToast.getTextOfLatestToast());
        // A cancelled capture shows the canceled toast and deletes the file written at photoPath.
        assertFalse(photo.exists());
    }

    @Test
    public void photoFoundByDashboardRecreatedWhileCameraRan() throws Exception {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        open().findViewById(R.id.basicPhotoButton).performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivity();
        String path = controller.get().photoPath;
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3});

        controller.pause().stop();
        // The dashboard is recreated while the camera runs, and the new instance receives the
        // capture result.
        controller.recreate();
        BasicDashboardActivity dashboard = controller.get();
        shadowOf(dashboard).receiveResult(capture, Activity.RESULT_OK, null);
        Intent preview = started(dashboard, PhotoSendingPreviewActivity.class.getName());
        // The preview still gets the path the old instance chose, so that path survives
        // recreation.
        assertEquals(path, preview.getStringExtra("file_path"));
    }
}
