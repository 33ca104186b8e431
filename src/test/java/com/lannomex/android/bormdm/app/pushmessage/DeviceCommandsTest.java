package com.lannomex.android.bormdm.app.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.TestEnrollment;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        String id = server.push(context, type, data, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertNotNull(type + " answered", server.result(id));
        return server.result(id).getAsJsonObject("result");
    }

    @Test
    public void statusRequestReportsDeviceState() throws Exception {
        JsonObject result = push("status_request", null);
        assertEquals("success", result.get("status").getAsString());
        assertTrue(result.getAsJsonObject("payload").size() > 0);
    }

    @Test
    public void unknownTypeIsUnsupported() throws Exception {
        JsonObject result = push("no_such_command", null);
        assertEquals("fail", result.get("status").getAsString());
        assertTrue(result.getAsJsonObject("data").get("push-message").getAsString().contains("Invalid type"));
    }
}
