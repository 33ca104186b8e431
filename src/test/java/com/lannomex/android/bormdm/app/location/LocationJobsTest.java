/*
 * Drives three location paths after granting fine and coarse location permissions and enrolling
 * with a test server. In the first, the check alarm fires, then simulated fixes are fed until the
 * device log holds the position. In the second, both location providers are disabled and a
 * providers-changed broadcast must start GpsInfoActivity. In the third, a policy with a location
 * criterion blocks a calling number only after a geofence broadcast carries a triggering location
 * inside the area. PolicyManager's last location is reset before and after each test, so a
 * position from one test cannot put the next one inside an area.
 */
package com.lannomex.android.bormdm.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.GpsInfoActivity;
import com.lannomex.android.bormdm.app.location.geofence.GeofenceReceiver;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Periodic location (the check alarm polls through LocationPoller to GenericLocationReceiver), the location
 * providers switched off (LocationProviderStateReceiver), and a geofence event (GeofenceReceiver) that puts the
 * device inside a policy's location restriction.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    private Context context;
    private MdmServer server;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PolicyManager.setLastLocation(null);
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        PolicyManager.setLastLocation(null);
        server.stop();
    }

    /**
     * Builds a GPS fix at the given coordinates with 10 m accuracy. Its wall-clock time and its
     * elapsed-realtime time are both set to now, so the fix is current on either clock.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Builds one numeric restriction. For example, number("gps_period", 15) gives
     * {"feature":"gps_period","numberValue":15}, which pushPolicy sends as the policy's
     * restriction.
     */
    private static JsonObject number(String feature, int value) {
        JsonObject restriction = new JsonObject();
        restriction.addProperty("feature", feature);
        restriction.addProperty("numberValue", value);
        return restriction;
    }

    @Test
    public void checkAlarmPollsLocationAndLogsIt() throws Exception {
        TestEnrollment.pushPolicy(context, server, "track", new JsonArray(), number("gps_period", 15));
        // Zeroing the last check time makes the location check due. The wait below ends once the
        // alarm's handler has written a time above zero.
        new PrefManager(context).setLastLocationCheckTime(0);

        TestEnrollment.fireCheckAlarm(context, () -> new PrefManager(context).getLastLocationCheckTime() > 0);
        Location fix = at(52.5200, 13.4050);
        // The fix is simulated again on every pass, because the location request may be registered
        // only after some idling. The loop ends once the device log contains the latitude, written
        // as 52.52.
        TestEnrollment.idleUntil(() -> {
            shadowOf(locations).simulateLocation(fix);
            try {
                return TestEnrollment.deviceLog(context).contains("52.52");
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so a failed log read is wrapped in
                // an unchecked one.
                throw new IllegalStateException(e);
            }
        });

        // Besides the coordinates, the logged entry must have type location, and the same fix must
        // be saved as the last known best location.
        assertTrue(TestEnrollment.deviceLog(context).contains("\"type\":\"location\""));
        assertTrue(new PrefManager(context).getLastKnownBestLocation().contains("52.52"));
    }

    @Test
    public void providersOffOpensGpsInfo() throws Exception {
        TestEnrollment.pushPolicy(context, server, "track", new JsonArray(), number("gps_period", 15));
        // GPS and network are both switched off. The setters alone send nothing, so the
        // providers-changed broadcast is sent by hand below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Runs the receiver work queued on the main looper before the started activities are
        // inspected.
        ShadowLooper.idleMainLooper();

        // Takes the first activity start not yet read, which must be the GPS info screen.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(GpsInfoActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void geofenceEventPutsDeviceUnderAreaPolicy() throws Exception {
        // One area named office, centred on the same point as the later fix, with a distance of
        // 500. The policy's only criterion is this list of locations, and its restriction
        // blacklists one incoming number.
        JsonObject area = new JsonObject();
        area.addProperty("name", "office");
        area.addProperty("latitude", 52.5200);
        area.addProperty("longitude", 13.4050);
        area.addProperty("distance", 500);
        JsonObject criterion = new JsonObject();
        criterion.add("locations", new JsonArray());
        criterion.getAsJsonArray("locations").add(area);
        JsonArray criteria = new JsonArray();
        criteria.add(criterion);
        JsonObject blacklist = new JsonObject();
        blacklist.addProperty("feature", "incoming_call_blacklist");
        blacklist.add("arrayValue", new JsonArray());
        blacklist.getAsJsonArray("arrayValue").add("+4930123456");
        TestEnrollment.pushPolicy(context, server, "office calls", criteria, blacklist);
        // No geofence event has happened and the last location is null, so the device counts as
        // outside the area and the call is not blocked.
        ring("+4930123456");
        assertNull("outside the area the call rings", ShadowToast.getTextOfLatestToast());

        Intent transition = new Intent(context, GeofenceReceiver.class);
        // The triggering location is 0.0001 degree off the centre in each axis, about 13 m at this
        // latitude, well inside the area's distance of 500.
        transition.putExtra("com.google.android.location.intent.extra.triggering_location", at(52.5201, 13.4051));
        context.sendBroadcast(transition);
        ShadowLooper.idleMainLooper();
        ring("+4930123456");

        // After the geofence event, the same call shows the call-block message as a toast.
        assertEquals(context.getString(R.string.call_block_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plays one incoming call as a ringing broadcast and then an idle one for the number. The
     * looper is idled after each, so any toast is shown before the caller checks.
     */
    private void ring(String number) {
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
            context.sendBroadcast(intent);
            ShadowLooper.idleMainLooper();
        }
    }
}
