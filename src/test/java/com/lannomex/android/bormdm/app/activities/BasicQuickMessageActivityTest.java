package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * The quick message screen, opened from the dashboard: a chosen or typed message goes to the admin through the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicQuickMessageActivityTest {

    /**
     * Rebuilt in setUp before each test: a fresh application context, a newly enrolled server and
     * a freshly built screen.
     */
    private Context context;
    private MdmServer server;
    private BasicQuickMessageActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        // The screen is started as a new task from the application context, not from another
        // activity.
        Intent intent = new Intent(context, BasicQuickMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity = Robolectric.buildActivity(BasicQuickMessageActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the server has received a POST to /textmessages, checks that it is addressed to
     * "admin", and returns the body for the content checks.
     */
    private JsonObject sentToAdmin() throws InterruptedException {
        TestEnrollment.idleUntil(() -> server.last("POST", "/textmessages") != null);
        JsonObject sent = server.last("POST", "/textmessages").json();
        assertEquals("admin", sent.get("toUserName").getAsString());
        return sent;
    }

    @Test
    public void typedMessageIsSentToAdmin() throws Exception {
        EditText text = activity.findViewById(R.id.newMessageText);
        text.setText("Running late");
        activity.findViewById(R.id.sendNewMessageButton).performClick();

        assertEquals("Running late", sentToAdmin().get("content").getAsString());
        // After sending, the text field is emptied.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void chosenQuickMessageIsSentToAdmin() throws Exception {
        TableLayout buttons = activity.findViewById(R.id.buttonsLayout);
        // Takes the first button of the first table row; its label is the message that is expected
        // to be sent.
        Button first = (Button) ((TableRow) buttons.getChildAt(0)).getChildAt(0);
        first.performClick();

        assertEquals(first.getText().toString(), sentToAdmin().get("content").getAsString());
        // The tapped button is disabled right away, so a second quick tap cannot send the message
        // twice.
        assertFalse("no second send at once", first.isEnabled());
    }

    @Test
    public void everyStoredQuickMessageGetsAButton() {
        // Writes seven quick messages into the user's preference file as a JSON map; the file name
        // carries the enrolled user's name.
        context.getSharedPreferences("PrefManager-" + TestEnrollment.USER, Context.MODE_PRIVATE).edit()
                .putString("quick_messages_list", "{\"a\":0,\"b\":1,\"c\":2,\"d\":0,\"e\":1,\"f\":2,\"g\":0}").commit();
        Intent intent = new Intent(context, BasicQuickMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Built again because the screen from setUp has already read the earlier list; seven
        // messages must give seven table rows.
        activity = Robolectric.buildActivity(BasicQuickMessageActivity.class, intent).setup().get();

        assertEquals(7, ((TableLayout) activity.findViewById(R.id.buttonsLayout)).getChildCount());
    }

    @Test
    public void emptyMessageIsRefused() {
        Button send = activity.findViewById(R.id.sendNewMessageButton);
        // With the field empty, Send starts out disabled. A click anyway must neither broadcast
        // SEND_MESSAGE nor reach the server.
        assertFalse(send.isEnabled());

        send.performClick();
        ShadowLooper.idleMainLooper();

        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("com.lannomex.android.action.SEND_MESSAGE".equals(intent.getAction()));
        }
        assertNull(server.last("POST", "/textmessages"));
        ((EditText) activity.findViewById(R.id.newMessageText)).setText("x");
        assertTrue(send.isEnabled());
    }
}
