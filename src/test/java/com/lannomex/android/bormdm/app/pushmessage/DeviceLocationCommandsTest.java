/*
 * Robolectric tests for the location_request, "Live Tracking" and quick_support commands. setUp
 * enrolls, grants fine and coarse location permission, and enables the GPS and network providers
 * on the shadow LocationManager, so the location commands have providers to use. send only pushes
 * and returns the message id, for a test that must feed locations while it waits. push waits for
 * the answer through TestEnrollment.command. The quick support tests follow the command to the
 * consent screen and then to the screen-sharing service it starts.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.QuickSupportSharingActivity;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server's commands that ask where the device is and that share its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationCommandsTest {

    /**
     * Typed as Application so that shadowOf gives the shadow used to grant permissions and to read
     * started activities and services.
     */
    private Application context;
    private MdmServer server;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Pushes for TestEnrollment.USER and returns the message "_id" without waiting for an answer,
     * unlike push.
     */
    private String send(String type, JsonObject data) {
        return server.push(context, type, data, TestEnrollment.USER).get("_id").getAsString();
    }

    private JsonObject push(String type, JsonObject data) throws InterruptedException {
        return TestEnrollment.command(context, server, type, data);
    }

    /**
     * Builds a location for the given provider at latitude 41.01 and longitude 28.97 with 12 m
     * accuracy, timestamped with the current time.
     */
    private static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationRequestAnswersWithTheFix() throws Exception {
        String id = send("location_request", null);
        // The network fix is simulated inside the condition, so each check feeds a location again
        // until the server holds a result for the id.
        TestEnrollment.idleUntil(() -> {
            shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
            return server.result(id) != null;
        });
        JsonObject result = server.result(id).getAsJsonObject("result");
        assertEquals("success", result.get("status").getAsString());
        // The payload's latitude and longitude must match the simulated fix within 1e-9.
        assertEquals(41.01, result.getAsJsonObject("payload").get("latitude").getAsDouble(), 1e-9);
        assertEquals(28.97, result.getAsJsonObject("payload").get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void liveTrackingSendsTheLocation() throws Exception {
        // A GPS fix is set before tracking starts, so the tracker has a known location. The
        // request asks for a duration of 5 and a sendPeriod of 2000, which the command accepts.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER));
        JsonObject data = new JsonObject();
        data.addProperty("type", "start");
        data.addProperty("duration", 5);
        data.addProperty("sendPeriod", 2000);
        JsonObject result = push("Live Tracking", data);
        assertEquals("success", result.get("status").getAsString());
        TestEnrollment.idleUntil(() -> server.last("POST", "/devicescommands/manual") != null);
        // The tracked location reaches the server as a POST to /devicescommands/manual. Its body
        // must name the command and carry the latitude 41.01.
        String sent = server.last("POST", "/devicescommands/manual").body;
        assertTrue(sent, sent.contains("Live Tracking") && sent.contains("41.01"));
    }

    @Test
    public void liveTrackingRefusesAShortPeriod() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("type", "start");
        // A sendPeriod of 1000 is refused with an "error" status and a message starting "Send
        // period", while 2000 in the test above succeeds.
        data.addProperty("sendPeriod", 1000);
        JsonObject result = push("Live Tracking", data);
        assertEquals("error", result.get("status").getAsString());
        assertTrue(result.get("message").getAsString().startsWith("Send period"));
    }

    @Test
    public void quickSupportStartsScreenSharingOnConsent() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("type", "start");
        data.addProperty("quality", 50);
        JsonObject result = push("quick_support", data);
        assertEquals("success", result.get("status").getAsString());
        Intent opened;
        // Other activities may be started first, so started intents are drained until one targets
        // the consent screen. A null intent ends the loop and fails the assertion that follows.
        do {
            opened = shadowOf(context).getNextStartedActivity();
        } while (opened != null && !QuickSupportSharingActivity.class.getName().equals(opened.getComponent().getClassName()));
        assertNotNull("consent screen opened", opened);

        QuickSupportSharingActivity activity = Robolectric.buildActivity(QuickSupportSharingActivity.class, opened).setup().get();
        // The screen asks for consent by starting an activity for result. Answering it with
        // RESULT_OK must start ScreenShareService with the start action.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ScreenShareService.class.getName(), started.getComponent().getClassName());
        assertEquals(QuickSupportSharingActivity.ACTION_START_SCREEN_SHARING, started.getAction());
        // The params extra of the started service carries the quality of 50 sent in the command.
        assertEquals(50, ((com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams)
                started.getSerializableExtra("com.lannomex.android.bormdm.app.quick_support_service_params")).getQuality());
    }

    @Test
    public void quickSupportRefusesQualityOutOfRange() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("type", "start");
        data.addProperty("quality", 101);
        JsonObject result = push("quick_support", data);
        // Quality 101 is refused with a message starting "Quality not in range", while 50 in the
        // test above succeeds.
        assertEquals("error", result.get("status").getAsString());
        assertTrue(result.get("message").getAsString().startsWith("Quality not in range"));
    }

    @Test
    public void quickSupportRemoteControlNeedsASupportedDevice() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("type", "action");
        JsonObject result = push("quick_support", data);
        assertEquals("error", result.get("status").getAsString());
        // The "action" type is refused here with the exact message "Unsupported device type".
        assertEquals("Unsupported device type", result.get("message").getAsString());
    }
}
