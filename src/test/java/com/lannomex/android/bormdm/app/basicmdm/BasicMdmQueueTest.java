/*
 * Checks the basic-MDM queue processor against an enrolled test server. Items pushed onto the
 * user's persistent queue are sent on a pass, kept when the send fails, and passed over while a
 * process id marks them as held. setUp enrolls and builds the queue through QueueManager for the
 * same user the processor reads, and tearDown stops the server.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the basic-MDM queue: what a pass sends, keeps and passes over.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicMdmQueueTest {

    private Application context;
    private MdmServer server;
    private PersistentQueue<BasicMdmItem> queue;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        queue = new QueueManager(context).basicMdmQueue(TestEnrollment.USER);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Wraps a location request with the given uuid in an item of the given type and pushes it, so
     * the processor finds it on its next pass.
     */
    private BasicMdmItem queued(String uuid, BasicMdmItem.Type type) {
        InstantLocationRequest request = new InstantLocationRequest(uuid,
                new BasicMdmHelper(context).createLocationItem(null), "Location", "{}");
        BasicMdmItem item = new BasicMdmItem(request, type);
        queue.push(item);
        return item;
    }

    @Test
    public void failedSendStaysUntilServerAnswers() throws Exception {
        queued("u1", BasicMdmItem.Type.SEND_LOCATION);
        queued("u2", BasicMdmItem.Type.UPDATE_LOCATION);
        server.stop();
        BasicMdmQueueProcessor processor = new BasicMdmQueueProcessor(context, TestEnrollment.USER);
        // The pass counts both items even though neither reaches the server, and the check below
        // shows both are still queued.
        assertEquals(2, processor.processQueue());
        assertEquals(2, queue.getItemCount());

        server.restart();
        // After the restart the same processor counts 2 again, and this time the queue empties, so
        // the count is of items taken up rather than items sent.
        assertEquals(2, processor.processQueue());
        assertEquals(0, queue.getItemCount());
        // A send item goes out as a POST carrying its uuid in the body, and an update item as a
        // PUT with the uuid added to the path.
        assertEquals("u1", server.last("POST", "/devicescommands/manual").json().get("uuid").getAsString());
        assertEquals("/devicescommands/manual/u2", server.last("PUT", "/devicescommands/manual/").path);
    }

    @Test
    public void itemHeldByARunningSendIsPassedOver() {
        BasicMdmItem item = queued("u3", BasicMdmItem.Type.SEND_LOCATION);
        // Marking the item with this process's id and writing it back with update makes it look
        // like one a running send already holds, so the pass skips it and returns 0.
        item.setProcessId(AppUtils.getProcessId());
        queue.update(item);

        assertEquals(0, new BasicMdmQueueProcessor(context, TestEnrollment.USER).processQueue());
        assertEquals(1, queue.getItemCount());
        assertNull(server.last("POST", "/devicescommands/manual"));
    }
}
