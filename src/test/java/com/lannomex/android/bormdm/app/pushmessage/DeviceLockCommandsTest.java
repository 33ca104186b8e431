package com.lannomex.android.bormdm.app.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SingleAppService;
import com.lannomex.android.bormdm.app.TestEnrollment;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server's commands that lock, wipe, reboot and power off the device, pushed by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLockCommandsTest {

    private Context context;
    private MdmServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(context, MdmDeviceAdmin.class);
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

    private void activateAdmin(int... policies) {
        shadowOf(dpm).setActiveAdmin(admin);
        for (int policy : policies) {
            shadowOf(dpm).grantPolicy(admin, policy);
        }
    }

    @Test
    public void lockScreenNowLocksTheDevice() throws Exception {
        activateAdmin(DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
        JsonObject result = push("lock_screen_now", null);
        assertEquals("success", result.get("status").getAsString());
        assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void lockScreenNowWithoutAdminTellsWhy() throws Exception {
        JsonObject result = push("lock_screen_now", null);
        assertEquals("error", result.get("status").getAsString());
        assertEquals("Device admin is not active.", result.get("message").getAsString());
    }

    @Test
    public void lockDeviceWithPasswordLocksToTheLockScreen() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("password", "1234");
        JsonObject result = push("lock_device", data);
        assertEquals("success", result.get("status").getAsString());
        PrefManager prefs = new PrefManager(context);
        assertTrue(prefs.isLockedOutDevice());
        assertEquals("1234".hashCode(), prefs.getUnlockPassword());
        assertEquals(context.getPackageName(), SingleAppService.getLockedPackage());
    }

    @Test
    public void lockDeviceWithoutDataFails() throws Exception {
        JsonObject result = push("lock_device", null);
        assertEquals("fail", result.get("status").getAsString());
        assertFalse(new PrefManager(context).isLockedOutDevice());
    }

    @Test
    public void unlockDeviceReleasesTheLock() throws Exception {
        push("lock_device", new JsonObject());
        JsonObject result = push("unlock_device", null);
        assertEquals("success", result.get("status").getAsString());
        assertFalse(new PrefManager(context).isLockedOutDevice());
        assertNull(SingleAppService.getLockedPackage());
    }

    @Test
    public void wipeDeviceWipesTheDevice() throws Exception {
        activateAdmin(DeviceAdminInfo.USES_POLICY_WIPE_DATA);
        JsonObject data = new JsonObject();
        data.addProperty("wipeSdCard", true);
        JsonObject result = push("wipe_device", data);
        assertEquals("success", result.get("status").getAsString());
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void wipeDeviceWithoutAdminIsRefused() throws Exception {
        JsonObject result = push("wipe_device", null);
        assertEquals("error", result.get("status").getAsString());
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void rebootRestartsTheDevice() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        JsonObject result = push("reboot", null);
        assertEquals("success", result.get("status").getAsString());
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        TestEnrollment.idleUntil(() -> shadowOf(power).getTimesRebooted() > 0);
        assertNull(shadowOf(power).getRebootReasons().get(0));
    }

    @Test
    public void powerOffShutsTheDeviceDown() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        JsonObject result = push("power_off", null);
        assertEquals("success", result.get("status").getAsString());
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        TestEnrollment.idleUntil(() -> shadowOf(power).getTimesRebooted() > 0);
        assertEquals("shutdown", shadowOf(power).getRebootReasons().get(0));
    }

    @Test
    public void changePasswordNowSetsTheScreenLockPassword() throws Exception {
        activateAdmin(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD);
        JsonObject data = new JsonObject();
        data.addProperty("password", "1234");
        JsonObject result = push("change_password_now", data);
        assertEquals("success", result.get("status").getAsString());
        assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure());
    }

    @Test
    public void changePasswordNowWithoutAdminFails() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("password", "1234");
        JsonObject result = push("change_password_now", data);
        assertEquals("error", result.get("status").getAsString());
        assertFalse(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure());
    }

    @Test
    public void enforceScreenLockIsNotApplicableWithoutSamsungLicence() throws Exception {
        activateAdmin(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
        JsonObject result = push("enforce_screen_lock", null);
        assertEquals("fail", result.get("status").getAsString());
        assertEquals("Not applicable for this device.", result.getAsJsonObject("data").get("reason").getAsString());
    }
}
