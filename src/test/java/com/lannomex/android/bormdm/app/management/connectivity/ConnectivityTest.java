/*
 * Checks how the agent behaves with the network down or up. network() makes a Wi-Fi NetworkInfo in
 * the given state the active network of the shadow ConnectivityManager, and each test sets that
 * state first. One test queues a violation while offline, then broadcasts the connectivity change,
 * finds the QueueJobService job and runs it by hand. The other two start the run_sync action of
 * AlwaysRunningService and look for the Wi-Fi settings screen or for ConnectionStatus reaching 2.
 * setUp enrolls against MdmServer and tearDown stops it.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.policy.violation.ViolationAlarmRequest;
import com.lannomex.android.bormdm.app.queue.QueueManager;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;
import com.lannomex.android.bormdm.app.services.QueueJobService;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Connectivity: what waits in the queues while the device is offline goes to the server when the network is
 * back (ConnectivityReceiver, the network job); the sync's connection check (SyncManager, NetworkTimeCheckTask).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private Context context;
    private MdmServer server;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NetworkInfo network(NetworkInfo.State state) {
        // The detailed state is CONNECTED for a connected network and DISCONNECTED for any other
        // state. The type is TYPE_WIFI with subtype 0 and isAvailable true.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        // The returned info is also made the active network, so the broadcast extra and
        // getActiveNetworkInfo report the same state.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return info;
    }

    @Test
    public void violationQueuedOfflineIsSentWhenBackOnline() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        // The violation goes into the enrolled user's queue as simChange with an extra value,
        // which the server must later receive unchanged.
        new QueueManager(context).violationQueue(new PrefManager(context).getUserName())
                .push(new ViolationAlarmRequest("simChange", "8949000000000000999", null));
        // The check alarm fires while offline, and the next line asserts that nothing reached
        // /violations.
        TestEnrollment.fireCheckAlarm(context, () -> server.last("POST", "/violations") != null);
        assertNull("nothing sent offline", server.last("POST", "/violations"));

        NetworkInfo online = network(NetworkInfo.State.CONNECTED);
        // The broadcast carries the connected info as EXTRA_NETWORK_INFO, the change a
        // connectivity receiver sees when the network comes back.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        // Scans every pending job and keeps the last one whose service is QueueJobService.
        for (JobInfo pending : jobs.getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(QueueJobService.class.getName())) {
                job = pending;
            }
        }
        assertNotNull(job);
        // The job must accept any network type.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // The job is started by hand rather than by the scheduler: the service is created and
        // onStartJob is called with null JobParameters.
        Robolectric.buildService(QueueJobService.class).create().get().onStartJob(null);
        TestEnrollment.idleUntil(() -> server.last("POST", "/violations") != null);

        assertEquals("8949000000000000999", server.last("POST", "/violations").json().get("extra").getAsString());
        // The device log must hold an entry whose JSON value ends in :CONNECTED, the state that
        // came with the broadcast.
        assertTrue(TestEnrollment.deviceLog(context).contains(":CONNECTED\"}"));
    }

    private void runSync() throws Exception {
        // Starts AlwaysRunningService with action run_sync, then runs the started services so that
        // the command executes.
        context.startService(new Intent(context, AlwaysRunningService.class).setAction("run_sync"));
        TestEnrollment.runStartedServices();
    }

    @Test
    public void syncWithoutNetworkOpensWifiSettings() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);

        runSync();
        // A one-element array lets the lambda keep the activity it finds, since a lambda can
        // capture only effectively final locals.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll must keep that intent
        // instead of asking again afterwards.
        TestEnrollment.idleUntil(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

        assertNotNull(opened[0]);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened[0].getAction());
    }

    @Test
    public void syncWithServerReachableOpensNoSettings() throws Exception {
        network(NetworkInfo.State.CONNECTED);

        runSync();
        // Waits until ConnectionStatus reports 2, then checks that no activity, the Wi-Fi settings
        // included, was started.
        TestEnrollment.idleUntil(() -> ConnectionStatus.getLastStatus() == 2);

        assertEquals(2, ConnectionStatus.getLastStatus());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
