/*
 * Feeds SEND_MESSAGE broadcasts to the enrolled agent, as the messaging app would, and checks what
 * reaches the fake server and the MESSAGE_STATUS_SEND broadcast that comes back. Each test
 * broadcasts with the BROADCASTER permission and waits until a status broadcast is recorded. Where
 * no status is expected, it only idles the main looper. It then inspects server.last for the
 * POSTs. The two encryption tests differ only in whether a Peer is created on the server: with it
 * the message is posted encrypted, without it nothing is posted and the status reports failure.
 */
package com.lannomex.android.bormdm.app.textmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A message another app (the messaging app) asks the agent to send: encrypted for the receiver, sent to the server,
 * its status broadcast back.
 */
@RunWith(RobolectricTestRunner.class)
public class TextMessageSendTest {

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        // The queues' database connections outlive a test in this JVM: no contact of an earlier test is kept.
        new QueueManager(context).contactQueue().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Request as the messaging app would send it: receiver Peer.USER, local message_id 5 as a
     * long, which the status must echo, and the given text.
     */
    private Intent send(String content) {
        Intent intent = new Intent("com.lannomex.android.action.SEND_MESSAGE");
        intent.putExtra("receiver", Peer.USER);
        intent.putExtra("message_id", 5L);
        intent.putExtra("date_sent", System.currentTimeMillis());
        intent.putExtra("content", content);
        return intent;
    }

    /**
     * Latest MESSAGE_STATUS_SEND broadcast or null; idleUntil polls it as the sign that the agent
     * finished the request.
     */
    private Intent status() {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("bormdm.intent.action.MESSAGE_STATUS_SEND".equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void messageIsEncryptedForReceiverAndSent() throws Exception {
        // Secure-messaging version 1 is set in both encryption tests; the attachment test sets
        // none and marks its message unencrypted instead.
        new PrefManager(context).setServerSecureMsgVer(1);
        // Creating bob is what gives the server a key for the receiver; the next test leaves it
        // out.
        Peer bob = new Peer(server);

        context.sendBroadcast(send("Hello Bob"), "com.lannomex.android.bormdm.BROADCASTER");
        TestEnrollment.idleUntil(() -> status() != null);

        JsonObject sent = server.last("POST", "/textmessages").json();
        assertEquals(Peer.USER, sent.get("toUserName").getAsString());
        assertEquals(TestEnrollment.USER, sent.get("fromUserName").getAsString());
        assertTrue(sent.get("encrypted").getAsBoolean());
        // Only bob can open the posted content, so this proves the text went out sealed for the
        // receiver rather than in plain text.
        assertEquals("Hello Bob", bob.open(sent.get("content").getAsString()));
        assertTrue(status().getBooleanExtra("Success", false));
        // The local id 5 from send() comes back so the messaging app can match the status to its
        // message; ServerMessageId is the server's own id for it.
        assertEquals(5L, status().getLongExtra("message_id", -1));
        assertNotNull(status().getStringExtra("ServerMessageId"));
    }

    @Test
    public void messageThatCannotBeEncryptedIsNotSentInPlainText() throws Exception {
        // No Peer exists, so there is no receiver key; expected: no POST to /textmessages and a
        // status with Success false.
        new PrefManager(context).setServerSecureMsgVer(1);

        context.sendBroadcast(send("Hello Bob"), "com.lannomex.android.bormdm.BROADCASTER");
        TestEnrollment.idleUntil(() -> status() != null);

        assertNull(server.last("POST", "/textmessages"));
        assertFalse(status().getBooleanExtra("Success", true));
    }

    @Test
    public void attachmentIsUploadedWithTheMessage() throws Exception {
        File photo = new File(context.getFilesDir(), "note.txt");
        Files.write(photo.toPath(), "attached words".getBytes(StandardCharsets.UTF_8));
        Intent intent = send("see file");
        // Sent unencrypted and with no Peer, unlike the encryption tests, so only the attachment
        // upload is under test.
        intent.putExtra("encrypted", false);
        intent.putExtra("attachment_path", photo.getPath());

        context.sendBroadcast(intent, "com.lannomex.android.bormdm.BROADCASTER");
        TestEnrollment.idleUntil(() -> status() != null);

        MdmServer.Received upload = server.last("POST", "/textmessages/attachment");
        assertNotNull(upload);
        // Checked by substring, so the raw file text only has to appear somewhere in the upload
        // body, whatever encoding surrounds it.
        assertTrue(upload.body.contains("attached words"));
        assertTrue(status().getBooleanExtra("Success", false));
    }

    @Test
    public void nothingIsSentWhenMessagingIsDisabled() throws Exception {
        new PrefManager(context).setMessagingEnabled(false);

        context.sendBroadcast(send("Hello"), "com.lannomex.android.bormdm.BROADCASTER");
        // No status broadcast is expected, so waiting for one would not end; idling the main
        // looper once runs what the broadcast queued there.
        ShadowLooper.idleMainLooper();

        assertNull(server.last("POST", "/textmessages"));
        // With messaging disabled neither a POST nor a status broadcast may appear.
        assertNull(status());
    }
}
