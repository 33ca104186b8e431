/*
 * Each test starts from an enrolled device via TestEnrollment.enroll, which returns the MdmServer
 * that teardown stops. It then sets the PrefManager values that decide what the next check does.
 * It fires the check alarm through TestEnrollment.fireCheckAlarm, passing the condition to wait
 * for. Effects on the server are measured by counting requests to a path in server.received(), by
 * reading the stored device record, or by searching the device log.
 */
package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The periodic check: the alarm the app arms at start fires AvailabilityCheckReceiver, which starts
 * AvailabilityCheckerService and its AvailabilityChecker; and the boot broadcast that puts it all back.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityCheckTest {

    private Context context;
    private MdmServer server;
    /**
     * Reads and writes the same stored preferences the app's check reads, so values set here steer
     * the next tick.
     */
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        prefs = new PrefManager(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String settingsPath() {
        // The settings path includes the device's UDID, so only this device's settings requests
        // are counted.
        return "/devices/" + new AndroidHelper(context).getUdid() + "/defaultsettings";
    }

    @Test
    public void alarmTickFetchesSettingsFromServer() throws Exception {
        // A last check time of 0 puts the previous settings fetch far in the past, so the next
        // tick is due to fetch again.
        prefs.setLastUpdateSettingsCheckTime(0);
        // Counting before the tick excludes the requests enrollment already made; a tick must add
        // exactly one.
        int before = count(settingsPath());

        // The wait ends as soon as a new settings request has reached the server.
        TestEnrollment.fireCheckAlarm(context, () -> count(settingsPath()) > before);

        assertEquals(before + 1, count(settingsPath()));
    }

    @Test
    public void settingsNotFetchedAgainWithinPeriod() throws Exception {
        // A last check time of now places the tick inside the period, so no fetch is due.
        prefs.setLastUpdateSettingsCheckTime(System.currentTimeMillis());
        int before = count(settingsPath());

        // The condition never holds, so nothing ends the wait early.
        TestEnrollment.fireCheckAlarm(context, () -> false);

        assertEquals(before, count(settingsPath()));
    }

    @Test
    public void pendingPushIdIsSentAtNextTick() throws Exception {
        // Marks the push ID as still unsent.
        prefs.setSendGcmRegId(true);
        String udid = new AndroidHelper(context).getUdid();

        // The check clears the pending flag once it has sent the ID.
        TestEnrollment.fireCheckAlarm(context, () -> !prefs.isSendGcmRegId());

        assertFalse(prefs.isSendGcmRegId());
        // The server's device record must carry the registration ID the app has stored.
        assertTrue(server.device(udid).get("androidPushId").toString().contains(prefs.getRegistrationId()));
    }

    @Test
    public void serverOutOfReachTooLongShowsConnectionNotification() throws Exception {
        // With the server stopped, the tick cannot reach it.
        server.stop();
        prefs.setLastConnectionAllowedOfflineTime(60);
        // The last contact is put one hour back, far beyond the allowed offline time set above.
        prefs.setLastConnectionTime(System.currentTimeMillis() - 3600 * 1000L);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Waits for the notification with id 300 to appear.
        TestEnrollment.fireCheckAlarm(context, () -> shadowOf(notifications).getNotification(300) != null);

        assertNotNull(shadowOf(notifications).getNotification(300));
    }

    @Test
    public void packageChangeLogsTheAppListAtTheNextTick() throws Exception {
        // The app's start: the always-running service registers AppReceiver.
        context.startService(new Intent(context, AlwaysRunningService.class).setAction("stop_service"));
        // Runs the service start queued by the call above.
        TestEnrollment.runStartedServices();
        AppUtils.startServices(context);
        // Runs the services AppUtils.startServices queued, so the receivers are registered before
        // the package broadcast.
        TestEnrollment.runStartedServices();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        // The package is installed in the shadow package manager before the broadcast, so the
        // receiver finds it when it looks.
        shadowOf(context.getPackageManager()).installPackage(notes);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        // The receiver only sets a flag; the app list is logged at the next tick.
        TestEnrollment.idleUntil(prefs::isLogAllAppsAtTick);
        prefs.setLastLogFileSendTime(System.currentTimeMillis());

        TestEnrollment.fireCheckAlarm(context, () -> !prefs.isLogAllAppsAtTick());

        // The tick clears the flag after logging the list, and the device log must hold the
        // installed-apps entry.
        assertFalse(prefs.isLogAllAppsAtTick());
        assertTrue(TestEnrollment.deviceLog(context).contains("\"apps_installed\""));
    }

    @Test
    public void bootStartsAlwaysRunningServiceAndArmsAlarm() throws Exception {
        // Starts from the service in its stopped state with no check alarm, as asserted below, so
        // only the boot broadcast can bring both back.
        context.startService(new Intent(context, AlwaysRunningService.class).setAction("stop_service"));
        TestEnrollment.runStartedServices();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 and the receiver intent must match the ones the app uses, or
        // FLAG_NO_CREATE finds no existing PendingIntent.
        PendingIntent check = PendingIntent.getBroadcast(context, 1, new Intent(context, AvailabilityCheckReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
        alarms.cancel(check);
        // The PendingIntent itself is cancelled as well as the alarm.
        check.cancel();
        assertFalse(AlwaysRunningService.isRunning());
        assertFalse(AppUtils.isCheckAlarmSet(context));

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // An implicit broadcast reaches the boot receiver declared in the manifest.
        context.sendBroadcast(boot);
        TestEnrollment.idleUntil(AlwaysRunningService::isRunning);

        assertTrue(AlwaysRunningService.isRunning());
        assertTrue(AppUtils.isCheckAlarmSet(context));
    }

    private int count(String path) {
        int n = 0;
        // Counts every received request whose path equals the given one exactly, whatever its
        // method.
        for (MdmServer.Received r : server.received()) {
            if (r.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
