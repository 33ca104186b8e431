/*
 * Exercises the service that AppUtils.startServices launches: it runs with notification 5151 and
 * registers the listed broadcast receivers, a double start registers AppReceiver only once, the
 * notification's single action triggers one defaultsettings fetch, and a screen-on broadcast
 * restarts it after a stop. Each test first sends the stop_service action and runs started
 * services, because the service's running state is read through static methods and outlives a
 * single test in the JVM. setUp enrolls the device against a fresh MdmServer that tearDown stops.
 */
package com.lannomex.android.bormdm.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.management.app.AppReceiver;
import com.lannomex.android.bormdm.app.receivers.ActionShutdownReceiver;
import com.lannomex.android.bormdm.app.receivers.ScreenOnReceiver;
import com.lannomex.android.bormdm.app.receivers.UserPresentReceiver;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The always-running service the app starts with itself: its notification, its sync action, and the receivers
 * the app and the service register (shutdown, packages, screen on, user present).
 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysRunningServiceTest {

    private Context context;
    private MdmServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void runsWithNotificationAndRegistersReceivers() {
        // A service left running by an earlier test in this JVM is stopped, then started as the app starts it.
        context.startService(new Intent(context, AlwaysRunningService.class).setAction("stop_service"));
        // Runs the stop request so the start below begins from a stopped service, not one already
        // running.
        TestEnrollment.runStartedServices();
        AppUtils.startServices(context);
        TestEnrollment.runStartedServices();

        assertTrue(AlwaysRunningService.isRunning());
        assertNotNull(shadowOf(notifications).getNotification(5151));
        // Collects exact runtime classes, so a receiver counts only when registered as that class
        // itself, not as a subclass.
        Set<Class<?>> registered = new HashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered.add(wrapper.getBroadcastReceiver().getClass());
        }
        for (Class<? extends BroadcastReceiver> type : new Class[] {ActionShutdownReceiver.class, AppReceiver.class,
                ScreenOnReceiver.class, UserPresentReceiver.class}) {
            assertTrue(type.getSimpleName(), registered.contains(type));
        }
    }

    @Test
    public void enrolledAppOffersSyncActionThatFetchesSettings() throws Exception {
        // The app starting on an enrolled device: the service runs, then shows the action, its receivers once.
        context.startService(new Intent(context, AlwaysRunningService.class).setAction("stop_service"));
        TestEnrollment.runStartedServices();
        // Counted before starting, so the assertion below checks the change rather than an
        // absolute number that depends on earlier tests.
        int before = appReceivers();
        AppUtils.startServices(context);
        // A second start before the service ran, as when the app and a screen-on start it at once.
        AppUtils.startServices(context);
        TestEnrollment.runStartedServices();
        // The two starts must add just one AppReceiver; a second registration from the duplicate
        // start would make this before + 2.
        assertEquals(before + 1, appReceivers());
        Notification shown = shadowOf(notifications).getNotification(5151);
        assertEquals(1, shown.actions.length);
        // The path the sync action is expected to hit, built from the device UDID as AndroidHelper
        // reports it.
        String path = "/devices/" + new AndroidHelper(context).getUdid() + "/defaultsettings";
        int fetched = count(path);

        // Fires the action's PendingIntent as a tap would; the wait ends once the server has seen
        // one more request on the path, and the next assertion fails if the action caused two.
        shown.actions[0].actionIntent.send();
        TestEnrollment.idleUntil(() -> count(path) > fetched);

        assertEquals(fetched + 1, count(path));
        // After the sync has run, the service reports its sync action as no longer visible.
        assertFalse(AlwaysRunningService.isSyncVisible());
    }

    @Test
    public void screenOnStartsStoppedServiceAgain() throws Exception {
        context.startService(new Intent(context, AlwaysRunningService.class).setAction("stop_service"));
        TestEnrollment.runStartedServices();
        assertFalse(AlwaysRunningService.isRunning());

        // There is no start call here, so the broadcast alone has to bring the service back up.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestEnrollment.idleUntil(AlwaysRunningService::isRunning);

        assertTrue(AlwaysRunningService.isRunning());
    }

    /**
     * Counts registered receivers that are AppReceiver instances, subclasses included, across the
     * whole application.
     */
    private int appReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof AppReceiver) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts requests to the path regardless of HTTP method; a path seen twice gives 2.
     */
    private int count(String path) {
        int n = 0;
        for (MdmServer.Received r : server.received()) {
            if (r.path.equals(path)) {
                n++;
            }
        }
        return n;
    }
}
