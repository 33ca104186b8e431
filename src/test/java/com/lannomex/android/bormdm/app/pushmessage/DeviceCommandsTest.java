/*
 * Robolectric tests for commands that report device state, store SIM serials, wipe logs or agent
 * data, upload debug logs and check the target user. Most tests push through
 * TestEnrollment.command and read the "status" together with "data" or "payload" of the returned
 * object. The log tests share two helpers: writeLogs puts two JSON lines in the LogWriter and one
 * line in the DebugLogWriter, and deviceLog reads back every file in the LogWriter directory.
 * setUp enrolls anew for each test, and tearDown stops the server.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.management.log.DebugLogWriter;
import com.lannomex.android.bormdm.app.management.log.LogWriter;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server's commands that act on the device, each pushed by the server stand-in to the app's GCM receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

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
        return TestEnrollment.command(context, server, type, data);
    }

    @Test
    public void statusRequestReportsDeviceState() throws Exception {
        JsonObject result = push("status_request", null);
        assertEquals("success", result.get("status").getAsString());
        // Even with no data, the answer must carry a payload with at least one entry.
        assertTrue(result.getAsJsonObject("payload").size() > 0);
    }

    @Test
    public void unknownTypeIsUnsupported() throws Exception {
        JsonObject result = push("no_such_command", null);
        assertEquals("fail", result.get("status").getAsString());
        // The reason for the failure is read as text from the "push-message" field under "data".
        assertTrue(result.getAsJsonObject("data").get("push-message").getAsString().contains("Invalid type"));
    }

    @Test
    public void setSimCardsKeepsTheWorkSims() throws Exception {
        JsonObject data = new JsonObject();
        JsonArray serials = new JsonArray();
        serials.add("8990011234");
        data.add("simCardNumbers", serials);
        JsonObject result = push("set_sim_cards", data);
        assertEquals("success", result.get("status").getAsString());
        // PrefManager returns the stored serials as JSON array text, so the check compares against
        // the one-element array written as a string.
        assertEquals("[\"8990011234\"]", new PrefManager(context).getWorkSimSerials());
    }

    @Test
    public void setSimCardsWithoutListNamesTheField() throws Exception {
        JsonObject result = push("set_sim_cards", new JsonObject());
        assertEquals("fail", result.get("status").getAsString());
        // When the simCardNumbers list is missing, the failure names that field as a key in its
        // data.
        assertTrue(result.getAsJsonObject("data").has("simCardNumbers"));
    }

    /**
     * Concatenates the UTF-8 text of every plain file in the LogWriter directory and skips
     * subdirectories. A null listing, as listFiles gives for a missing directory or an I/O error,
     * yields an empty string.
     */
    private String deviceLog() throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = LogWriter.getInstance(context).getLogDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /**
     * The two main-log lines have the types location and call, so a selective wipe can keep one
     * and drop the other. The debug line lets the full wipe be checked against the debug directory
     * too.
     */
    private void writeLogs() {
        LogWriter.getInstance(context).writeLine("{\"type\":\"location\",\"n\":1}");
        LogWriter.getInstance(context).writeLine("{\"type\":\"call\",\"n\":2}");
        DebugLogWriter.getInstance(context).writeLine("debug line");
    }

    @Test
    public void wipeLogsDeletesTheLogs() throws Exception {
        writeLogs();
        JsonObject result = push("wipe_logs", null);
        assertEquals("success", result.get("status").getAsString());
        // After a full wipe the main log reads as empty and the debug directory holds no files; a
        // null listing counts as zero.
        assertEquals("", deviceLog());
        File[] debugFiles = DebugLogWriter.getInstance(context).getLogDirectory().listFiles();
        assertEquals(0, debugFiles == null ? 0 : debugFiles.length);
    }

    @Test
    public void wipeLogsCustomKeepsTheNamedTypes() throws Exception {
        writeLogs();
        JsonObject data = new JsonObject();
        JsonArray keep = new JsonArray();
        keep.add("location");
        data.add("logTypesToKeep", keep);
        JsonObject result = push("wipe_logs_custom", data);
        assertEquals("success", result.get("status").getAsString());
        String log = deviceLog();
        // Keeping only "location" must leave that line and remove the "call" line.
        assertTrue(log, log.contains("\"location\""));
        assertFalse(log, log.contains("\"call\""));
    }

    @Test
    public void wipeAgentDataForgetsTheEnrollment() throws Exception {
        writeLogs();
        // The preference files reach the disk as a device would have written them long before.
        for (String name : new String[] {"PrefManager-common", "PrefManager-" + TestEnrollment.USER}) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().commit();
        }
        File logDir = LogWriter.getInstance(context).getLogDir();
        JsonObject result = push("wipe_agent_data", null);
        assertEquals("success", result.get("status").getAsString());
        // The wipe follows the report, as nothing could be reported after it.
        TestEnrollment.idleUntil(() -> new PrefManager(context).getUserName().isEmpty());
        // Once the wipe has run, the user name reads as empty and no credentials remain. The log
        // directory captured before the wipe must also be empty.
        assertEquals("", new PrefManager(context).getUserName());
        assertFalse(new PrefManager(context).hasCredentials());
        assertEquals(0, logDir.listFiles().length);
    }

    @Test
    public void debugLogsAreUploaded() throws Exception {
        DebugLogWriter.getInstance(context).writeLine("debug line");
        JsonObject result = push("debug_logs", null);
        assertEquals("success", result.get("status").getAsString());
        // The upload is checked through a POST to /debuglogs recorded by the server, which the
        // test waits for separately from the command's result.
        TestEnrollment.idleUntil(() -> server.last("POST", "/debuglogs") != null);
        assertNotNull(server.last("POST", "/debuglogs"));
    }

    @Test
    public void commandForAnotherUserIsRefused() throws Exception {
        // The command is addressed to a user name other than TestEnrollment.USER. Read through
        // server.result directly, the answer sits under a "result" key, carries status "error" and
        // echoes that name in data.userName.
        String id = server.push(context, "enforce_screen_lock", null, "bob").get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        JsonObject result = server.result(id).getAsJsonObject("result");
        assertEquals("error", result.get("status").getAsString());
        assertEquals("bob", result.getAsJsonObject("data").get("userName").getAsString());
    }
}
