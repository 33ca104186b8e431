/*
 * Drives the app's bound services through their binder interfaces the way a client app does. For
 * the secure message service it covers login info, the decrypted inbox, files of messages, coded
 * errors and contact requests; for the files service it covers the token and server URL. bind
 * builds the service with Robolectric, hands its onBind binder to the shadow application and
 * binds, so calls go through the real stub. The two callback stubs write into the shared answer
 * array, which tests poll with TestEnrollment.idleUntil, while Peer plays the other user through
 * the same MdmServer that setUp enrolls against.
 */
package com.lannomex.android.bormdm.app.textmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.android.bormdm.app.BorMdmFilesService;
import com.lannomex.android.bormdm.app.BorSecureMessageService;
import com.lannomex.android.bormdm.app.IBorSecureMessageService;
import com.lannomex.android.bormdm.app.IMessageFileCallback;
import com.lannomex.android.bormdm.app.IMessagesCallback;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.contacts.Contact;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The services other apps bind to, called as a bound client calls them: the secure message service of the messaging
 * app and the files service.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServicesTest {

    private Context context;
    private MdmServer server;
    /**
     * Slot 0 holds a success (message JSON or file path) and slot 1 a failure (code plus text, or
     * an error); JUnit builds a new instance per test, so both start null.
     */
    private final String[] answer = new String[2];

    private final IMessagesCallback messages = new IMessagesCallback.Stub() {
        @Override
        public void onMessage(String msg) {
            answer[0] = msg;
        }

        @Override
        public void onCodedMessage(int code, String msg) {
            // Joined with a space, so code -1 with text x becomes "-1 x", which the
            // unreachable-server test matches by prefix.
            answer[1] = code + " " + msg;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself a Binder, so the object is passed as is through the service
            // interface.
            return this;
        }
    };

    private final IMessageFileCallback file = new IMessageFileCallback.MessageFileCallbackStub() {
        @Override
        public void onSuccess(String path) {
            answer[0] = path;
        }

        @Override
        public void onFailure(String error) {
            answer[1] = error;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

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

    /** Binds to the app's service as another app does and returns the binder it is handed. */
    private IBinder bind(Class<? extends Service> type) {
        ComponentName component = new ComponentName(context, type);
        Intent intent = new Intent().setComponent(component);
        // onBind is called directly on a freshly created service to get a binder, and the next
        // line registers it for the component so bindService delivers this exact binder.
        IBinder service = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service);
        final IBinder[] bound = new IBinder[1];
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper, so bound[0] stays null until the
        // looper is idled.
        ShadowLooper.idleMainLooper();
        return bound[0];
    }

    private IBorSecureMessageService messageService() {
        return IBorSecureMessageService.Stub.asInterface(bind(BorSecureMessageService.class));
    }

    private JsonArray oldMessages(IBorSecureMessageService service) throws Exception {
        service.getOldMessages(messages);
        // Either callback ends the wait, but the parse below expects the success slot to hold a
        // JSON array of messages.
        TestEnrollment.idleUntil(() -> answer[0] != null || answer[1] != null);
        return JsonParser.parseString(answer[0]).getAsJsonArray();
    }

    @Test
    public void messagingLearnsWhoIsLoggedIn() throws Exception {
        IBorSecureMessageService service = messageService();

        assertEquals(TestEnrollment.USER, service.getLoggedInUserName());
        JsonObject info = JsonParser.parseString(service.getLoggedInInfo()).getAsJsonObject();
        assertEquals(TestEnrollment.USER, info.get("username").getAsString());
        assertEquals(server.url(), info.get("server_url").getAsString());
        assertEquals(new PrefManager(context).getJwtToken(), info.get("jwt").getAsString());
    }

    @Test
    public void messagesFromServerComeDecrypted() throws Exception {
        Peer bob = new Peer(server);
        // Sealed with the app's own public key from PrefManager and flagged encrypted, so the
        // content reads as Lunch? only if the service decrypts it.
        bob.send(TestEnrollment.USER, bob.seal("Lunch?", new PrefManager(context).getPublicKey()), true);

        JsonArray inbox = oldMessages(messageService());

        assertEquals(1, inbox.size());
        assertEquals("Lunch?", inbox.get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void unreachableServerGivesCodedAnswer() throws Exception {
        IBorSecureMessageService service = messageService();
        // Stopped after binding, so the bind works but the message fetch reaches no server.
        server.stop();

        service.getOldMessages(messages);
        TestEnrollment.idleUntil(() -> answer[0] != null || answer[1] != null);

        assertNull(answer[0]);
        // The failure must arrive through onCodedMessage with code -1; the whole answer is used as
        // the assertion message.
        assertTrue(answer[1], answer[1].startsWith("-1 "));
    }

    @Test
    public void fileOfMessageIsFetched() throws Exception {
        Peer bob = new Peer(server);
        bob.sendFile(TestEnrollment.USER, "plan.txt", "the plan");
        IBorSecureMessageService service = messageService();
        JsonObject message = oldMessages(service).get(0).getAsJsonObject();
        // oldMessages left the inbox JSON in slot 0; clearing it keeps the wait below from ending
        // at once on that stale value.
        answer[0] = null;

        service.getMessageFile(message.get("_id").getAsString(), message.get("fileId").getAsString(),
                message.get("fileName").getAsString(), file);
        TestEnrollment.idleUntil(() -> answer[0] != null || answer[1] != null);

        // Slot 0 now holds a local path, and reading it back checks the downloaded bytes that
        // Peer.sendFile sent unencrypted.
        assertEquals("the plan", new String(Files.readAllBytes(Paths.get(answer[0])), StandardCharsets.UTF_8));
    }

    @Test
    public void unknownFileIsAFailure() throws Exception {
        // No message or file with these ids was created, so the service must answer through
        // onFailure rather than onSuccess.
        messageService().getMessageFileWithUdid("m1", "nofile", "x.txt", "udid", file);
        TestEnrollment.idleUntil(() -> answer[0] != null || answer[1] != null);

        assertNull(answer[0]);
        assertNotNull(answer[1]);
    }

    @Test
    public void contactsAreRequestedFromServer() throws Exception {
        // Only registers bob and his device key on the server; nothing is sent.
        new Peer(server);

        assertTrue(messageService().requestContacts());

        boolean found = false;
        for (Contact contact : new QueueManager(context).contactQueue().getAllItems()) {
            // A match needs both bob's user name and a key stored for his device UDID, so a
            // contact without the device key fails the test.
            found |= contact.getUserName().equals(Peer.USER) && contact.getPublicKey(Peer.UDID) != null;
        }
        assertTrue(found);
    }

    private static String call(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Calls the files service without a generated proxy: the token must match the
            // interface descriptor or the stub rejects the call, and readException rethrows any
            // exception the service wrote into the reply.
            data.writeInterfaceToken("com.lannomex.android.bormdm.app.IBorMdmFilesService");
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void filesAppGetsTokenAndServerWhenFilesAreEnabled() throws Exception {
        new PrefManager(context).setFilesEnabled(true);
        IBinder files = bind(BorMdmFilesService.class);

        // FIRST_CALL_TRANSACTION is the interface's first method and the next code its second;
        // they must return the JWT and then the server URL.
        assertEquals(new PrefManager(context).getJwtToken(), call(files, IBinder.FIRST_CALL_TRANSACTION));
        assertEquals(server.url(), call(files, IBinder.FIRST_CALL_TRANSACTION + 1));
    }

    @Test
    public void filesAppGetsNothingWhenFilesAreDisabled() throws Exception {
        IBinder files = bind(BorMdmFilesService.class);

        // Without setFilesEnabled(true), both methods answer with null strings.
        assertNull(call(files, IBinder.FIRST_CALL_TRANSACTION));
        assertNull(call(files, IBinder.FIRST_CALL_TRANSACTION + 1));
    }
}
