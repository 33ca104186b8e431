/*
 * Tests the server-driven lock. A lock_device push, optionally carrying a password, makes the
 * agent record the device as locked out. The single-app service then sees another app in front
 * through usage stats and starts LockedOutDeviceActivity over it. lock runs that sequence and
 * returns the start intent, so each test builds the lock screen from it and checks how the device
 * is unlocked: by password on screen, or by an unlock_device push.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SingleAppService;
import com.lannomex.android.bormdm.app.TestEnrollment;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

/**
 * The server locks the device (lock_device push): the single-app service puts the lock screen over
 * whatever is in front, and the person unlocks it with the password the server sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LockedOutDeviceActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Enrolled fresh in setUp and stopped in tearDown.
     */
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Pushes lock_device, lets another app come to the front and returns the screen the service opened. */
    private Intent lock(JsonObject data) throws Exception {
        // Waits for the command's result and requires success before simulating foreground use.
        String id = server.push(context, "lock_device", data, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());

        // Records com.example.game as used just now, over a five-second window, so usage stats
        // show a package other than the agent in front.
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.example.game").setFirstTimeStamp(now - 5000)
                .setLastTimeStamp(now).setLastTimeUsed(now).build());
        Intent opened = null;
        // Runs up to 40 rounds. Each round runs any started services, moves the main looper on by
        // one second, takes every lock screen start from the queue and sleeps 25 ms of real time.
        // The loop stops after the first round that finds a start.
        for (int tries = 0; tries < 40 && opened == null; tries++) {
            // The single-app service may start after the result has gone out.
            TestEnrollment.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(LockedOutDeviceActivity.class.getName())) {
                    opened = i;
                }
            }
            Thread.sleep(25);
        }
        assertNotNull("lock screen put in front", opened);
        return opened;
    }

    /**
     * Types the password into the field and taps the unlock button.
     */
    private void enter(LockedOutDeviceActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.unlockPasswordEditText)).setText(password);
        activity.findViewById(R.id.unlockButton).performClick();
    }

    @Test
    public void lockedDeviceIsUnlockedWithThePasswordOnly() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("password", "4711");
        LockedOutDeviceActivity activity = Robolectric.buildActivity(LockedOutDeviceActivity.class, lock(data))
                .setup().get();
        // The push alone has already flagged the device as locked out.
        assertTrue(new PrefManager(context).isLockedOutDevice());

        enter(activity, "1234");
        assertEquals(context.getString(R.string.unlock_invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(new PrefManager(context).isLockedOutDevice());
        // After a wrong password, the service still holds the agent's own package as the locked
        // one.
        assertEquals(context.getPackageName(), SingleAppService.getLockedPackage());

        enter(activity, "4711");
        assertFalse(new PrefManager(context).isLockedOutDevice());
        // The correct password clears both the flag and the locked package, and closes the screen.
        assertNull(SingleAppService.getLockedPackage());
        assertTrue("lock screen closed", activity.isFinishing());
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("password", "4711");
        LockedOutDeviceActivity activity = Robolectric.buildActivity(LockedOutDeviceActivity.class, lock(data))
                .setup().get();
        // An empty entry gets its own toast, distinct from the wrong-password one, and does not
        // block a later correct entry.
        enter(activity, "");
        assertEquals(context.getString(R.string.unlock_empty_password), ShadowToast.getTextOfLatestToast());
        enter(activity, "4711");
        assertFalse(new PrefManager(context).isLockedOutDevice());
    }

    @Test
    public void lockWithoutPasswordOffersNoUnlock() throws Exception {
        LockedOutDeviceActivity activity = Robolectric.buildActivity(LockedOutDeviceActivity.class,
                lock(new JsonObject())).setup().get();
        // With no password in the push, both the field and the button are gone, so unlocking has
        // to come from the server.
        assertEquals(View.GONE, activity.findViewById(R.id.unlockButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.unlockPasswordEditText).getVisibility());

        // unlock_device with an empty body has the same effect as entering the right password.
        String id = server.push(context, "unlock_device", new JsonObject(), TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertFalse(new PrefManager(context).isLockedOutDevice());
        assertNull(SingleAppService.getLockedPackage());
        assertTrue("lock screen closed", activity.isFinishing());
    }
}
