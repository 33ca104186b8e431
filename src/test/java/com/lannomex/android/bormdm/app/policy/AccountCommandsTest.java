/*
 * Checks how the agent handles the settings, account and configuration commands that MdmServer
 * pushes. setUp makes the app's device admin active in the shadow DevicePolicyManager, then
 * enrolls. push() sends one command through TestEnrollment.command and returns its result object,
 * whose status each test checks before looking at the device: camera, preferences, admin state and
 * notifications. Where the outcome follows the command's answer, the test pushes through the
 * server directly and polls with idleUntil.
 */
package com.lannomex.android.bormdm.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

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
import org.robolectric.shadows.ShadowBuild;

/**
 * The server's commands about the settings and the account, each pushed by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest {

    private Context context;
    private MdmServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = MdmDeviceAdmin.getComponentName(context);
        // The admin is activated before enrollment, so it is active when commands arrive, and the
        // unenroll tests can watch it become inactive.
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
        // Parses the text as a JSON object; text that is not an object throws.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String status(JsonObject result) {
        // Reads the status field, which the result object must contain.
        return result.get("status").getAsString();
    }

    @Test
    public void updateSettingsFetchesTheSettingsAndAppliesThem() throws Exception {
        // The settings turn messaging off and carry a default policy that disables the camera;
        // update_settings must apply both.
        server.setSettings(json("{\"config\":{\"messaging\":false},\"defaultPolicy\":{\"name\":\"Default\","
                + "\"criteria\":[],\"restrictions\":[{\"feature\":\"camera\",\"booleanValue\":false}]}}"));

        // update_settings carries no data, so the values checked next can only come from the
        // settings set on the server above.
        assertEquals("success", status(push("update_settings", null)));
        assertTrue(dpm.getCameraDisabled(admin));
        assertFalse(new PrefManager(context).isMessagingEnabled());
    }

    @Test
    public void updateSettingsUnenrollsADeviceTheServerRemoved() throws Exception {
        // Emptying the server's device list means the next settings fetch no longer finds this
        // device.
        server.devices().clear();
        // Pushed without waiting for a command result; the test waits for the admin to become
        // inactive instead.
        server.push(context, "update_settings", null, TestEnrollment.USER);
        TestEnrollment.idleUntil(() -> !dpm.isAdminActive(admin));

        assertFalse(dpm.isAdminActive(admin));
        // The stored user name is cleared to the empty string.
        assertEquals("", new PrefManager(context).getUserName());
    }

    @Test
    public void prefUpdateStoresEachValue() throws Exception {
        assertEquals("success", status(push("pref_update", json("{\"support_phone\":\"0123\"}"))));
        // The key support_phone is stored as a common string under the same name.
        assertEquals("0123", new PrefManager(context).getCommonString("support_phone"));
    }

    @Test
    public void logoutUserSignsOutAtTheServerAndForgetsTheUser() throws Exception {
        assertEquals("success", status(push("logout_user", null)));
        PrefManager prefs = new PrefManager(context);
        // the reset sends the logout, then clears the credentials on its own thread
        TestEnrollment.idleUntil(() -> server.last("POST", "/devices/logout") != null && prefs.getUserName().isEmpty());
        assertNotNull(server.last("POST", "/devices/logout"));
        assertEquals("", prefs.getUserName());
        // the user's token went with the user
        prefs.setUserName(TestEnrollment.USER);
        // hasCredentials is checked with the name set again, so the empty name alone cannot be
        // what makes it false.
        assertFalse(prefs.hasCredentials());
    }

    @Test
    public void unenrollRemovesTheDeviceAdminAndTellsThePerson() throws Exception {
        assertEquals("success", status(push("unenroll", null)));
        TestEnrollment.idleUntil(() -> !dpm.isAdminActive(admin));
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("", new PrefManager(context).getUserName());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // At least one notification must be posted when the device is unenrolled.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void expiredSessionAtAPushResultResetsTheAgent() throws Exception {
        // With the tokens expired, the agent's call to report the command result meets a rejected
        // session.
        server.expireTokens();
        server.push(context, "pref_update", json("{\"support_phone\":\"0123\"}"), TestEnrollment.USER);
        PrefManager prefs = new PrefManager(context);
        TestEnrollment.idleUntil(() -> prefs.getUserName().isEmpty());

        assertEquals("", prefs.getUserName());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 must be present after the reset.
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void setEmailIsRefusedWithoutSamsungEnterprise() throws Exception {
        JsonObject email = json("{\"incomingProtocol\":\"imap\",\"incomingServerName\":\"mail.example\","
                + "\"incomingServerPort\":993,\"outgoingProtocol\":\"smtp\",\"outgoingServerName\":\"mail.example\","
                + "\"outgoingServerPort\":465}");
        // Without Samsung enterprise support, set_email answers with status error.
        assertEquals("error", status(push("set_email", email)));
    }

    @Test
    public void vpnConfigurationOnAPlainDeviceGetsTheHandlersAnswer() throws Exception {
        JsonObject result = push("vpn_configuration", json("{\"name\":\"Office\",\"server\":\"vpn.example\"}"));
        // Here the command answers fail with the reason text under data, and no VPN settings are
        // stored to wait.
        assertEquals("fail", status(result));
        assertEquals("Not applicable for this device.", result.getAsJsonObject("data").get("reason").getAsString());
        assertNull(new PrefManager(context).getWaitingVpnSettings());
    }

    @Test
    public void vpnConfigurationWaitsForTheSamsungLicence() throws Exception {
        // With the manufacturer set to samsung, the settings are kept waiting for the licence
        // instead of being answered.
        ShadowBuild.setManufacturer("samsung");
        JsonObject vpn = json("{\"name\":\"Office\",\"server\":\"vpn.example\",\"sharedSecret\":\"s\"}");
        String id = server.push(context, "vpn_configuration", vpn, TestEnrollment.USER).get("_id").getAsString();
        PrefManager prefs = new PrefManager(context);
        TestEnrollment.idleUntil(() -> prefs.getWaitingVpnSettings() != null);

        assertEquals("Office", prefs.getWaitingVpnSettings().getString("name"));
        // The push id is stored with the waiting settings; it is the id a later answer to the
        // server needs.
        assertEquals(id, prefs.getWaitingVpnSettings().getString("pushMessageId"));
        assertNull("answered once the licence is active", server.result(id));
    }
}
