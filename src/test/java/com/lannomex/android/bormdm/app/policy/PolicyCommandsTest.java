/*
 * Checks how each policy command changes the device and the list of policies PolicyManager keeps.
 * setUp activates the device admin in the shadow DevicePolicyManager and enrolls; push() sends a
 * command and returns its result, and policy(), fromUser() and atHeadquarters() build the JSON the
 * commands carry. Tests read the effect through shadow services and settings providers, and
 * through PolicyManager.getPolicies, whose first entry's type shows which command installed it:
 * user, profile, always or default. Some tests first make the admin device owner or the app a
 * system app, and one clears the static violation clients by reflection.
 */
package com.lannomex.android.bormdm.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.UserManager;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * The server's policy commands, each pushed by the server stand-in, applied on the device by PolicyManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyCommandsTest {

    private Context context;
    private MdmServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = MdmDeviceAdmin.getComponentName(context);
        shadowOf(dpm).setActiveAdmin(admin);
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject push(String type, JsonObject data) throws InterruptedException {
        return TestEnrollment.command(context, server, type, data);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** A policy as the server sends it: id, name, no criteria and the given restrictions. */
    private static JsonObject policy(String id, String name, String restrictions) {
        // Concatenates the fields into JSON text without escaping, so id and name must hold no
        // quotes, and restrictions must already be a JSON array literal.
        return json("{\"_id\":\"" + id + "\",\"name\":\"" + name + "\",\"criteria\":[],\"restrictions\":"
                + restrictions + "}");
    }

    private static JsonObject fromUser(JsonObject policy) {
        // Wraps a policy as {from: user, policy: ...}, the shape these tests use for add_policy
        // and remove_policy.
        JsonObject data = new JsonObject();
        data.addProperty("from", "user");
        data.add("policy", policy);
        return data;
    }

    private void assertSuccess(JsonObject result) {
        // The whole result goes into the failure message, so a failing status shows its data as
        // well.
        assertEquals(result.toString(), "success", result.get("status").getAsString());
    }

    @Test
    public void addPolicyDisablesCameraAndRemovePolicyAllowsItAgain() throws Exception {
        // Feature camera with booleanValue false is expected to disable the camera.
        JsonObject noCamera = policy("p1", "No camera", "[{\"feature\":\"camera\",\"booleanValue\":false}]");
        assertSuccess(push("add_policy", fromUser(noCamera)));
        assertTrue(dpm.getCameraDisabled(admin));

        // Removal carries only the _id of the policy added above.
        assertSuccess(push("remove_policy", fromUser(json("{\"_id\":\"p1\"}"))));
        assertFalse(dpm.getCameraDisabled(admin));
        assertTrue(PolicyManager.getPolicies().isEmpty());
    }

    @Test
    public void setProfileSwitchesWifiOffAndRemoveProfileReleasesIt() throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first, so that the policy turning it off can be seen.
        wifi.setWifiEnabled(true);
        JsonObject entry = new JsonObject();
        // The entry's policyId field holds the whole policy object, not just an id, with priority
        // 1; wifi with numberValue 0 is expected to switch Wi-Fi off.
        entry.add("policyId", policy("p2", "Office", "[{\"feature\":\"wifi\",\"numberValue\":0}]"));
        entry.addProperty("priority", 1);
        JsonArray policies = new JsonArray();
        policies.add(entry);
        JsonObject data = new JsonObject();
        // The groupId g1 names the profile, and remove_profile below refers to it by that name.
        data.addProperty("groupId", "g1");
        data.add("profile", new JsonObject());
        data.getAsJsonObject("profile").add("policies", policies);

        assertSuccess(push("set_profile", data));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("profile", PolicyManager.getPolicies().first().getType());

        assertSuccess(push("remove_profile", json("{\"groupId\":\"g1\"}")));
        assertTrue(PolicyManager.getPolicies().isEmpty());
    }

    @Test
    public void setPolicyFeaturesSetsTheSoundLevel() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 0, so reaching the stream maximum shows that sound_level 100 took
        // effect.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        JsonObject data = json("{\"features\":[{\"feature\":\"sound_level\",\"numberValue\":100}]}");

        assertSuccess(push("set_policy_features", data));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // set_policy_features installs its features as a policy of type always.
        assertEquals("always", PolicyManager.getPolicies().first().getType());
    }

    @Test
    public void setDefaultPolicySwitchesBluetoothOff() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts enabled, so that the policy turning it off can be seen.
        bluetooth.enable();
        // set_default_policy takes the policy object itself as data, without the from wrapper.
        JsonObject data = policy("p3", "Default", "[{\"feature\":\"bluetooth\",\"numberValue\":0}]");

        assertSuccess(push("set_default_policy", data));
        assertFalse(bluetooth.isEnabled());
        assertEquals("default", PolicyManager.getPolicies().first().getType());
    }

    @Test
    public void policyUpdatedFetchesThePolicyAndAppliesIt() throws Exception {
        // p4 first allows the camera, and the server then holds a version of p4 that forbids it.
        assertSuccess(push("add_policy", fromUser(policy("p4", "Camera", "[{\"feature\":\"camera\",\"booleanValue\":true}]"))));
        server.addPolicy(policy("p4", "Camera", "[{\"feature\":\"camera\",\"booleanValue\":false}]"));

        // policy_updated carries only the id, so the camera becomes disabled only if the version
        // held on the server is fetched. The policy keeps its user type.
        assertSuccess(push("policy_updated", json("{\"policyId\":\"p4\"}")));
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals("user", PolicyManager.getPolicies().first().getType());
    }

    @Test
    public void wifiConfigurationsAreAddedAndRemovedWithThePolicy() throws Exception {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // arrayValue holds each configuration as a JSON string. The inner quotes are therefore
        // escaped once for the inner JSON and again for the Java literal.
        String configs = "[{\"feature\":\"wifi_configurations_list\",\"arrayValue\":"
                + "[\"{\\\"SSID\\\":\\\"Office\\\",\\\"password\\\":\\\"pw\\\",\\\"securityType\\\":\\\"WPA\\\"}\"]}]";
        assertSuccess(push("add_policy", fromUser(policy("p14", "Office Wi-Fi", configs))));
        // Wi-Fi configurations store the SSID in quotes, so Office reads back as "Office".
        assertEquals("\"Office\"", wifi.getConfiguredNetworks().get(0).SSID);
        // The preference list keeps the bare SSID.
        assertEquals(java.util.Collections.singletonList("Office"), new PrefManager(context).getWifiConfigList());

        assertSuccess(push("remove_policy", fromUser(json("{\"_id\":\"p14\"}"))));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(new PrefManager(context).getWifiConfigList().isEmpty());
    }

    @Test
    public void policyOnADeviceOwnerSetsUserRestrictionsTimeAndTimeZone() throws Exception {
        // The admin becomes device owner before the policy arrives.
        shadowOf(dpm).setDeviceOwner(admin);
        String restrictions = "[{\"feature\":\"allow_outgoing_calls\",\"booleanValue\":false},"
                + "{\"feature\":\"mic\",\"booleanValue\":false},{\"feature\":\"automatic_time\",\"booleanValue\":true},"
                + "{\"feature\":\"time_zone\",\"stringValue\":\"Asia/Tokyo\"}]";

        assertSuccess(push("add_policy", fromUser(policy("p5", "Fleet", restrictions))));
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // allow_outgoing_calls false is expected as DISALLOW_OUTGOING_CALLS, and mic false as
        // DISALLOW_UNMUTE_MICROPHONE.
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS));
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE));
        assertTrue(dpm.getAutoTimeRequired());
        assertEquals("Asia/Tokyo", shadowOf(dpm).getTimeZone());
    }

    @Test
    public void automaticTimePolicyOnASystemAppSwitchesAutomaticTime() throws Exception {
        // The app is marked as a system app but the admin is not made device owner, so the result
        // must show in the global settings.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        String restrictions = "[{\"feature\":\"automatic_time\",\"booleanValue\":true}]";

        assertSuccess(push("add_policy", fromUser(policy("p15", "Clock", restrictions))));
        // Only AUTO_TIME turns on; AUTO_TIME_ZONE, set to 0 above, must stay 0.
        assertEquals(1, Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals(0, Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
    }

    @Test
    public void gpsPolicySwitchesLocationOnAndOff() throws Exception {
        // gps with numberValue 2 must give LOCATION_MODE_HIGH_ACCURACY. numberValue 0 below must
        // give LOCATION_MODE_BATTERY_SAVING, not location off.
        assertSuccess(push("set_policy_features", json("{\"features\":[{\"feature\":\"gps\",\"numberValue\":2}]}")));
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));

        assertSuccess(push("set_policy_features", json("{\"features\":[{\"feature\":\"gps\",\"numberValue\":0}]}")));
        assertEquals(Settings.Secure.LOCATION_MODE_BATTERY_SAVING,
                Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void fakeGpsViolationIsReportedToTheServer() throws Exception {
        clearViolationClients();
        // Mock locations are allowed before the policy arrives.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");

        // The violations feature lists fakeGPS as the only violation to watch.
        String violations = "[{\"feature\":\"violations\",\"arrayValue\":[\"fakeGPS\"]}]";
        assertSuccess(push("add_policy", fromUser(policy("p6", "Watch", violations))));
        TestEnrollment.idleUntil(() -> server.last("POST", "/violations") != null);
        // The type field of the POST body names the violation.
        assertEquals("fakeGPS", server.last("POST", "/violations").json().get("type").getAsString());
    }

    @Test
    public void theAlwaysPolicyOutranksAUserPolicy() throws Exception {
        assertSuccess(push("add_policy", fromUser(policy("p7", "No camera", "[{\"feature\":\"camera\",\"booleanValue\":false}]"))));
        // The always policy allows the camera that p7 forbids. With both installed the camera
        // stays allowed, and the list holds two policies.
        assertSuccess(push("set_policy_features", json("{\"features\":[{\"feature\":\"camera\",\"booleanValue\":true}]}")));
        assertFalse(dpm.getCameraDisabled(admin));
        assertEquals(2, PolicyManager.getPolicies().size());

        // An empty feature list removes the always policy and leaves only p7, so the camera is
        // disabled again.
        assertSuccess(push("set_policy_features", json("{\"features\":[]}")));
        assertTrue("the user policy is in force again", dpm.getCameraDisabled(admin));
        assertEquals(1, PolicyManager.getPolicies().size());
    }

    @Test
    public void aPolicyOutsideItsDaysIsNotApplied() throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and % 7 + 1 gives the next day
        // with 7 wrapping to 1: Tuesday 3 gives 4, Saturday 7 gives 1.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
        JsonObject noCamera = policy("p8", "Tomorrow", "[{\"feature\":\"camera\",\"booleanValue\":false}]");
        // Replaces the empty criteria with one criterion limited to tomorrow. The json helper
        // needs an object, hence the wrapper key c.
        noCamera.add("criteria", json("{\"c\":[{\"days\":[" + tomorrow + "]}]}").get("c"));

        assertSuccess(push("add_policy", fromUser(noCamera)));
        assertFalse(dpm.getCameraDisabled(admin));
        // The policy is stored even though it is not applied today.
        assertEquals(1, PolicyManager.getPolicies().size());
    }

    @Test
    public void aUserPolicyForAnotherUserIsRejected() throws Exception {
        JsonObject noCamera = policy("p9", "No camera", "[{\"feature\":\"camera\",\"booleanValue\":false}]");
        // The command is addressed to user bob instead of the enrolled user.
        String id = server.push(context, "add_policy", fromUser(noCamera), "bob").get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);

        JsonObject result = server.result(id).getAsJsonObject("result");
        assertEquals("error", result.get("status").getAsString());
        // The error data names the user the command was meant for.
        assertEquals("bob", result.getAsJsonObject("data").get("userName").getAsString());
        assertFalse(dpm.getCameraDisabled(admin));
        assertTrue(PolicyManager.getPolicies().isEmpty());
    }

    @Test
    public void policyCommandsWithMissingFieldsChangeNothing() throws Exception {
        // Each command here lacks a part: set_default_policy has no data, the profile has no
        // policies, add_policy has no policy and policy_updated has no policyId.
        assertEquals("fail", push("set_default_policy", null).get("status").getAsString());
        // set_profile answers with a reason text under data.policies.
        assertEquals("policies cannot be null.", push("set_profile", json("{\"profile\":{}}"))
                .getAsJsonObject("data").get("policies").getAsString());
        assertEquals("error", push("add_policy", json("{\"from\":\"user\"}")).get("status").getAsString());
        assertEquals("error", push("policy_updated", json("{}")).get("status").getAsString());
        // None of the four commands left a policy behind.
        assertTrue(PolicyManager.getPolicies().isEmpty());
    }

    @Test
    public void removeProfileLeavesOtherPolicies() throws Exception {
        assertSuccess(push("add_policy", fromUser(policy("p10", "Mine", "[{\"feature\":\"camera\",\"booleanValue\":false}]"))));
        JsonObject entry = new JsonObject();
        // The profile's Wi-Fi policy has no camera rule, so the camera state after removal
        // reflects p10 alone.
        entry.add("policyId", policy("p11", "Office", "[{\"feature\":\"wifi\",\"numberValue\":1}]"));
        entry.addProperty("priority", 1);
        // The json helper gives the profile an empty policies array, and the entry is then added
        // to it.
        JsonObject data = json("{\"groupId\":\"g2\",\"profile\":{\"policies\":[]}}");
        data.getAsJsonObject("profile").getAsJsonArray("policies").add(entry);
        assertSuccess(push("set_profile", data));

        assertSuccess(push("remove_profile", json("{\"groupId\":\"g2\"}")));
        assertEquals(1, PolicyManager.getPolicies().size());
        // Only the user policy p10 remains.
        assertEquals("p10", PolicyManager.getPolicies().first().getPolicyId());
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void appListsThatNeedSamsungAreNotRecordedAsApplied() throws Exception {
        // Three app list features, each naming the same package.
        String lists = "[{\"feature\":\"clear_data_blacklist\",\"arrayValue\":[\"com.example.a\"]},"
                + "{\"feature\":\"force_stop_blacklist\",\"arrayValue\":[\"com.example.a\"]},"
                + "{\"feature\":\"battery_optimization_whitelist\",\"arrayValue\":[\"com.example.a\"]}]";
        assertSuccess(push("add_policy", fromUser(policy("p12", "Lists", lists))));

        PrefManager prefs = new PrefManager(context);
        // The stored lists stay empty on this device, which has no Samsung support.
        assertTrue("tried again on the next apply", prefs.getClearDataBlacklist().isEmpty());
        assertTrue("tried again on the next apply", prefs.getForceStopBlacklist().isEmpty());
    }

    /** A policy in force within 200 m of the location "HQ": no camera there. */
    private static JsonObject atHeadquarters(String id) {
        JsonObject office = policy(id, "Office", "[{\"feature\":\"camera\",\"booleanValue\":false}]");
        // Location criteria sit as a list inside a criterion object, in the same shape as the days
        // criterion above.
        office.add("criteria", json("{\"c\":[{\"locations\":[{\"name\":\"HQ\",\"latitude\":52.5,"
                + "\"longitude\":13.4,\"distance\":200}]}]}").get("c"));
        return office;
    }

    @Test
    public void locationCriteriaAreGeofencesWhileTheirPolicyIsInForce() throws Exception {
        assertSuccess(push("add_policy", fromUser(atHeadquarters("p14"))));
        PrefManager prefs = new PrefManager(context);
        // While p14 is in force, geofence services are marked running and hold HQ.
        assertTrue(prefs.isGeofenceServicesRunning());
        assertEquals("HQ", prefs.getGeofences().get(0).getName());

        assertSuccess(push("remove_policy", fromUser(json("{\"_id\":\"p14\"}"))));
        assertFalse(prefs.isGeofenceServicesRunning());
        // After removal the geofence list is null rather than empty.
        assertNull(prefs.getGeofences());
    }

    @Test
    public void policiesAreKeptWhenTheAppStartsAgain() throws Exception {
        assertSuccess(push("add_policy", fromUser(atHeadquarters("p13"))));
        // Keeps the policy as installed, to compare with what is loaded again.
        Policy stored = PolicyManager.getPolicies().first();

        // Clearing the in-memory list leaves only what was stored. applyPolicies(true) must bring
        // p13 back, equal to the kept object.
        PolicyManager.getPolicies().clear();
        new PolicyManager(context).applyPolicies(true);
        assertEquals(1, PolicyManager.getPolicies().size());
        assertEquals(stored, PolicyManager.getPolicies().first());
    }

    /** The violation clients are kept per user for the process; each test's device starts without them. */
    @SuppressWarnings("unchecked")
    private static void clearViolationClients() {
        ((java.util.Map<String, ?>) ReflectionHelpers.getStaticField(
                com.lannomex.android.bormdm.app.policy.violation.ViolationClient.class, "clients")).clear();
    }
}
