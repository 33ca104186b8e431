/*
 * Robolectric tests for the commands that lock, unlock, wipe, reboot and power off the device or
 * set its password. Each test is judged by its result status and by the state afterwards of the
 * shadow DevicePolicyManager, KeyguardManager and PowerManager, PrefManager and SingleAppService.
 * setUp enrolls and names MdmDeviceAdmin as the admin component. Tests that need admin rights call
 * activateAdmin, and the reboot and power-off tests make the component device owner. The tests
 * that do neither check that the command is refused.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.os.PowerManager;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SingleAppService;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;

/**
 * The server's commands that lock, wipe, reboot and power off the device, pushed by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLockCommandsTest {

    private Context context;
    private MdmServer server;
    private DevicePolicyManager dpm;
    /**
     * Identifies MdmDeviceAdmin, the component the shadow manager activates, grants policies to or
     * makes device owner.
     */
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
        return TestEnrollment.command(context, server, type, data);
    }

    /**
     * Marks the admin active and grants it each listed DeviceAdminInfo policy; called with no
     * arguments, it leaves the admin active without any policy.
     */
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
        // With force-lock granted, the command must leave the keyguard locked.
        assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void lockScreenNowWithoutAdminTellsWhy() throws Exception {
        JsonObject result = push("lock_screen_now", null);
        assertEquals("error", result.get("status").getAsString());
        // Without activateAdmin the command reports "error" with a message saying the admin is not
        // active.
        assertEquals("Device admin is not active.", result.get("message").getAsString());
    }

    @Test
    public void lockDeviceWithPasswordLocksToTheLockScreen() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("password", "1234");
        // lock_device succeeds without any admin. It records the lock in PrefManager, stores the
        // password's hashCode rather than its text, and pins SingleAppService to the app's own
        // package.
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
        // Null data fails and leaves the device marked as not locked.
        assertFalse(new PrefManager(context).isLockedOutDevice());
    }

    @Test
    public void unlockDeviceReleasesTheLock() throws Exception {
        // The lock is pushed with an empty object and its result is not checked. Unlock must clear
        // both the lock flag and the pinned package.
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
        // Reported before the wipe, as nothing could be reported after it.
        TestEnrollment.idleUntil(() -> shadowOf(dpm).getWipeCalledTimes() > 0);
        // Exactly one wipe call is recorded, with wipeSdCard set in the data.
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void wipeDeviceWithoutAdminIsRefused() throws Exception {
        JsonObject result = push("wipe_device", null);
        assertEquals("error", result.get("status").getAsString());
        // Without an admin the result is "error" and the wipe is never called.
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void rebootRestartsTheDevice() throws Exception {
        // Device ownership is set before the command; the last test in this class shows the answer
        // without it.
        shadowOf(dpm).setDeviceOwner(admin);
        JsonObject result = push("reboot", null);
        assertEquals("success", result.get("status").getAsString());
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        TestEnrollment.idleUntil(() -> shadowOf(power).getTimesRebooted() > 0);
        // Both commands reach the reboot call. Reboot records a null reason, and power off records
        // the reason "shutdown", read as the first recorded reason.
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
        // With reset-password granted, setting the password leaves the device secure; the next
        // test shows it stays unsecured without an admin.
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
        // Even with the password-limit policy granted, the command reports "fail" with the reason
        // "Not applicable for this device."
        activateAdmin(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
        JsonObject result = push("enforce_screen_lock", null);
        assertEquals("fail", result.get("status").getAsString());
        assertEquals("Not applicable for this device.", result.getAsJsonObject("data").get("reason").getAsString());
    }

    @Test
    public void lockedDeviceShowsTheLockScreenThatThePasswordOpens() throws Exception {
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Daily usage stats for the app's own package are added before the lock, spanning the last
        // second and marked as last used now.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(context.getPackageName()).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                .setLastTimeUsed(now).build());
        JsonObject data = new JsonObject();
        data.addProperty("password", "1234");
        push("lock_device", data);
        // Started services are run and the main looper is idled for one second. After that, the
        // next started activity must be the lock screen.
        TestEnrollment.runStartedServices();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LockedOutDeviceActivity.class.getName(), shown.getComponent().getClassName());

        LockedOutDeviceActivity screen = Robolectric.buildActivity(LockedOutDeviceActivity.class, shown).setup().get();
        EditText password = screen.findViewById(R.id.unlockPasswordEditText);
        // The password field must be visible. Entering the same 1234 and pressing unlock clears
        // the lock flag and the pinned package.
        assertEquals(View.VISIBLE, password.getVisibility());
        password.setText("1234");
        screen.findViewById(R.id.unlockButton).performClick();
        assertFalse(new PrefManager(context).isLockedOutDevice());
        assertNull(SingleAppService.getLockedPackage());
    }

    @Test
    public void rebootOfADeviceNotOwnedIsReportedUnsupported() throws Exception {
        String id = server.push(context, "reboot", null, TestEnrollment.USER).get("_id").getAsString();
        // Without device ownership the wait ends only once the result exists with status "error".
        // The device must then show no reboot.
        TestEnrollment.idleUntil(() -> server.result(id) != null
                && "error".equals(server.result(id).getAsJsonObject("result").get("status").getAsString()));
        JsonObject result = server.result(id).getAsJsonObject("result");
        assertEquals("Reboot is not supported for this device!", result.get("message").getAsString());
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        assertEquals(0, shadowOf(power).getTimesRebooted());
    }
}
