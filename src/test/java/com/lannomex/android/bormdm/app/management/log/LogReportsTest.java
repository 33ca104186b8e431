/*
 * Checks the upload of device logs and debug logs and the cap on the archive queue.
 * writeUntilRotated calls reportDeviceState until the log directory holds lcbor.0, and fails if
 * 500 reports do not produce it. The upload test clears the last send time and fires the check
 * alarm until /deviceslogs receives a POST. The debug test pushes a debug_logs command and waits
 * for both its result and a /debuglogs POST. The queue test fills the log file queue past fifty
 * and then runs LogSendTask directly on the test thread.
 */
package com.lannomex.android.bormdm.app.management.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The device state and log reports: the device log the agent writes (DeviceStateReporter) is archived by
 * LogSendTask and uploaded by LogFileUploader when the periodic check finds the send period over; debug logs
 * go up on the server's command through DebugLogUploader.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReportsTest {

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

    private File writeUntilRotated() throws Exception {
        DeviceStateReporter reporter = ManagementFactory.getInstance().getLogManager(context);
        File rotated = new File(LogWriter.getInstance(context).getLogDir(), "lcbor.0");
        // The loop stops at the first rotation or after 500 reports, so a larger rotation size
        // could exhaust the loop before lcbor.0 appears.
        for (int i = 0; i < 500 && !rotated.exists(); i++) {
            reporter.reportDeviceState();
        }
        assertTrue("device log rotated", rotated.exists());
        return rotated;
    }

    @Test
    public void deviceLogUploadedWhenSendPeriodIsOver() throws Exception {
        File rotated = writeUntilRotated();
        // A last send time of 0 puts the send period far in the past, so the next check must
        // upload.
        new PrefManager(context).setLastLogFileSendTime(0);

        TestEnrollment.fireCheckAlarm(context, () -> server.last("POST", "/deviceslogs") != null);

        MdmServer.Received upload = server.last("POST", "/deviceslogs");
        assertNotNull(upload);
        // The upload body names the enrolled user.
        assertTrue(upload.body.contains(TestEnrollment.USER));
        // The rotated file is gone once it has been archived and sent.
        assertFalse(rotated.exists());
    }

    @Test
    public void debugLogsUploadedOnCommand() throws Exception {
        String id = server.push(context, "debug_logs", new JsonObject(), TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null && server.last("POST", "/debuglogs") != null);

        assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());
        assertNotNull(server.last("POST", "/debuglogs"));
    }

    @Test
    public void archiveQueueIsTrimmedToFifty() throws Exception {
        String user = new PrefManager(context).getUserName();
        PersistentQueue<QueueFile> queue = new QueueManager(context).logFileQueue(user);
        // Pushes fifty-five entries, numbered 0 to 54, that point at zip paths in the files
        // directory.
        for (int i = 0; i < 55; i++) {
            queue.push(new QueueFile(new File(context.getFilesDir(), "old" + i + ".zip").getPath(), user, i));
        }
        writeUntilRotated();

        // Runs LogSendTask on this thread with the log directory and 111. Afterwards the queue
        // must hold exactly 50 entries, though 55 were pushed.
        new LogSendTask(context, LogWriter.getInstance(context).getLogDir(), 111).run();

        assertEquals(50, queue.getItemCount());
        queue.clear();
    }
}
