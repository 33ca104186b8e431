/*
 * Drives pushes from a fake MDM server through the enrolled agent and checks two outputs: the
 * result the agent reports back for each command, and the broadcasts it sends toward the messaging
 * app. Each test enrolls against its own server in setUp. It may register the messaging app's
 * launcher activity, then pushes a command and waits in await until the server holds a result for
 * that command id. lastBroadcast then searches everything Robolectric recorded for the wanted
 * action. Encrypted cases use a Peer that seals text for the agent's stored public key from
 * PrefManager.
 */
package com.lannomex.android.bormdm.app.textmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Messages the server pushes: handed on to the messaging app by broadcast, the result back to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TextMessagePushTest {

    /**
     * Package of the messaging app; installMessaging registers its MainActivity under this name,
     * and the refusal test depends on it being absent.
     */
    static final String MESSAGING = "com.lannomex.android.bormessaging";

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Enrollment hands back the running server the pushes come from; tearDown stops it, so no
        // server is shared between tests.
        server = TestEnrollment.enroll(context);
        // The queues' database connections outlive a test in this JVM: no contact of an earlier test is kept.
        new QueueManager(context).contactQueue().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The messaging app is on the device, with its launcher screen. */
    static void installMessaging(Context context) {
        ComponentName main = new ComponentName(MESSAGING, MESSAGING + ".MainActivity");
        // addActivityIfNotPresent keeps a second call in the same test from registering the
        // component twice.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package resolvable as a launchable app; without this
        // call, as in withoutMessagingAppTheMessageIsRefused, a text_message push is expected to
        // end in an error.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Waits through TestEnrollment.idleUntil until the server stores a result under the command's
     * _id, then unwraps the inner result object; if the wait ends without one, the assert fails
     * with "answered" instead of a NullPointerException on the return line.
     */
    private JsonObject await(JsonObject command) throws InterruptedException {
        String id = command.get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertNotNull("answered", server.result(id));
        return server.result(id).getAsJsonObject("result");
    }

    /**
     * Returns the last matching broadcast, not the first, because found is overwritten on every
     * match; null when none was sent, which the error tests assert.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Builds a text_message payload from Peer.USER to the enrolled user, with the fixed server id
     * m1 that the decryption test expects back as ServerMessageId.
     */
    private JsonObject message(String content) {
        JsonObject data = new JsonObject();
        data.addProperty("sender", Peer.USER);
        data.addProperty("toUserName", TestEnrollment.USER);
        data.addProperty("date_sent", System.currentTimeMillis());
        data.addProperty("content", content);
        data.addProperty("_id", "m1");
        return data;
    }

    @Test
    public void encryptedMessageIsDecryptedAndHandedToMessaging() throws Exception {
        installMessaging(context);
        Peer bob = new Peer(server);
        // bob seals the plaintext for the public key the agent keeps in PrefManager, so the
        // agent's own key pair is what must open it.
        JsonObject data = message(bob.seal("Meet at six", new PrefManager(context).getPublicKey()));
        data.addProperty("encrypted", true);

        JsonObject result = await(server.push(context, "text_message", data, TestEnrollment.USER));

        assertEquals("success", result.get("status").getAsString());
        // The delivered broadcast must carry the opened text, the sender and the id m1 set in
        // message().
        Intent delivered = lastBroadcast("bormdm.intent.action.MESSAGE_SEND");
        assertEquals("Meet at six", delivered.getStringExtra("MessageText"));
        assertEquals(Peer.USER, delivered.getStringExtra("Sender"));
        assertEquals("m1", delivered.getStringExtra("ServerMessageId"));
    }

    @Test
    public void messageNobodyCanOpenShowsPlaceholder() throws Exception {
        installMessaging(context);
        // Content that no key opens; the test expects the agent still to broadcast, with the
        // localized placeholder string in place of the text.
        JsonObject data = message("1.a.b.c.d.e");
        data.addProperty("encrypted", true);

        // The result status is not checked here, only the text that reached the broadcast.
        await(server.push(context, "text_message", data, TestEnrollment.USER));

        assertEquals(context.getString(R.string.cannot_decrypt_message_content),
                lastBroadcast("bormdm.intent.action.MESSAGE_SEND").getStringExtra("MessageText"));
    }

    @Test
    public void messageWithoutContentIsAnError() throws Exception {
        installMessaging(context);
        JsonObject data = message("x");
        // A payload without content is expected to give an error result and no MESSAGE_SEND
        // broadcast at all.
        data.remove("content");

        JsonObject result = await(server.push(context, "text_message", data, TestEnrollment.USER));

        assertEquals("error", result.get("status").getAsString());
        assertNull(lastBroadcast("bormdm.intent.action.MESSAGE_SEND"));
    }

    @Test
    public void withoutMessagingAppTheMessageIsRefused() throws Exception {
        // installMessaging is not called, so no launchable messaging package exists; the push must
        // be refused with an error and nothing broadcast.
        JsonObject result = await(server.push(context, "text_message", message("hi"), TestEnrollment.USER));

        assertEquals("error", result.get("status").getAsString());
        assertNull(lastBroadcast("bormdm.intent.action.MESSAGE_SEND"));
    }

    @Test
    public void statusIsHandedToMessaging() throws Exception {
        installMessaging(context);
        // A status push carries only the server message id and the new status, both expected
        // unchanged in the broadcast extras.
        JsonObject data = new JsonObject();
        data.addProperty("_id", "m7");
        data.addProperty("status", "read");

        JsonObject result = await(server.push(context, "text_message_status", data, TestEnrollment.USER));

        assertEquals("success", result.get("status").getAsString());
        Intent status = lastBroadcast("bormdm.intent.action.MESSAGE_STATUS_SEND");
        assertEquals("m7", status.getStringExtra("ServerMessageId"));
        assertEquals("read", status.getStringExtra("status"));
    }

    @Test
    public void newTextMessageAsksMessagingToFetch() throws Exception {
        installMessaging(context);

        // new_text_message carries no data; the agent is expected only to broadcast
        // TEXT_MESSAGE_REQUEST so the messaging app fetches the messages itself.
        JsonObject result = await(server.push(context, "new_text_message", null, TestEnrollment.USER));

        assertEquals("success", result.get("status").getAsString());
        assertNotNull(lastBroadcast("bormdm.intent.action.TEXT_MESSAGE_REQUEST"));
    }

    @Test
    public void newCommandCarryingTextMessageAsksMessagingToFetch() throws Exception {
        installMessaging(context);
        // The command is only queued on the server; the new_command push built by
        // MdmServer.pushIntent and sent as an ordered broadcast is what tells the agent to go and
        // get it.
        JsonObject command = server.queueCommand("text_message", message("hi"), TestEnrollment.USER);
        context.sendOrderedBroadcast(MdmServer.pushIntent(context, "new_command", command), null);

        // await works on the queued command because the server files the result under the same
        // _id.
        JsonObject result = await(command);

        assertEquals("success", result.get("status").getAsString());
        // Although the queued command was a full text_message, the expected outcome is a fetch
        // request broadcast, as with new_text_message.
        assertNotNull(lastBroadcast("bormdm.intent.action.TEXT_MESSAGE_REQUEST"));
    }
}
