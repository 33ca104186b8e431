/*
 * Robolectric tests for the ring_device and generic_notification commands, each sent through
 * TestEnrollment.command. Each test is judged by the "status" of its result and by the
 * notification, ring volume, vibration and activity state the app leaves behind. setUp enrolls and
 * fetches the NotificationManager whose shadow every test reads, and tearDown stops the server.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.RingDeviceActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server's commands that call the person at the device: ringing it and showing a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAlertCommandsTest {

    private Context context;
    private MdmServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Delegates to TestEnrollment.command, whose returned object carries the "status" that the
     * tests compare with "success" or "fail".
     */
    private JsonObject push(String type, JsonObject data) throws InterruptedException {
        return TestEnrollment.command(context, server, type, data);
    }

    @Test
    public void ringDeviceRingsUntilStoppedFromItsScreen() throws Exception {
        JsonObject result = push("ring_device", null);
        assertEquals("success", result.get("status").getAsString());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // After ringing starts, the ring stream's current volume must equal that stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        // The ringing notification is looked up by id 5152, the same id the test later waits to
        // see cancelled.
        TestEnrollment.idleUntil(() -> shadowOf(notifications).getNotification(5152) != null);
        Notification ringing = shadowOf(notifications).getNotification(5152);
        assertNotNull(ringing);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // The activity is built from the intent saved in the notification's content PendingIntent,
        // the same intent a tap on the notification would deliver.
        Intent opened = shadowOf(ringing.contentIntent).getSavedIntent();
        RingDeviceActivity activity = Robolectric.buildActivity(RingDeviceActivity.class, opened).setup().get();
        // Pressing stop must cancel notification 5152, stop the vibrator and finish the activity.
        // The wait covers a cancellation that lands after the click returns.
        activity.findViewById(R.id.stopRingingButton).performClick();
        TestEnrollment.idleUntil(() -> shadowOf(notifications).getNotification(5152) == null);
        assertNull(shadowOf(notifications).getNotification(5152));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void genericNotificationOpensItsLink() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("title", "Update");
        data.addProperty("message", "Please read");
        data.addProperty("action", "https://example.org/news");
        JsonObject result = push("generic_notification", data);
        assertEquals("success", result.get("status").getAsString());
        // The notification id is the hashCode of the action string, so hashing the same string
        // finds the notification posted for this command.
        Notification shown = shadowOf(notifications).getNotification("https://example.org/news".hashCode());
        assertNotNull(shown);
        assertEquals("Update", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        // Opening the notification yields an intent whose data is the action parsed as a Uri.
        assertEquals(Uri.parse("https://example.org/news"), opened.getData());
    }

    @Test
    public void genericNotificationWithoutDataFails() throws Exception {
        JsonObject result = push("generic_notification", null);
        assertEquals("fail", result.get("status").getAsString());
        // With null data the command reports "fail", and no notification exists under the hashCode
        // of "Empty action".
        assertNull(shadowOf(notifications).getNotification("Empty action".hashCode()));
    }
}
