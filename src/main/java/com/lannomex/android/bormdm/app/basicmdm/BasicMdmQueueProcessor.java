/*
 * Drains the current user's persistent queue of basic MDM items in batches of up to 20. Each item
 * is sent through the client that matches its type: emergency message, instant location send or
 * update, or text message with or without an attachment. An item is skipped if it is already
 * marked as being processed, discarded if it is older than five hours, and otherwise marked with
 * the current process id and sent. Emergency and location sends run synchronously and report
 * success directly. Text messages go out asynchronously, and their MessageSendCallback later
 * deletes or updates the queued item.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;
import com.lannomex.android.bormdm.app.textmessage.TextMessageClient;
import com.lannomex.android.bormdm.app.textmessage.TextMessageRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Processes queue of basic mdm commands such as text messages.
 *
 */

public class BasicMdmQueueProcessor implements ItemProcessor {

    /**
     * Bound to the user name given at construction, so this processor only ever reads and writes
     * that user's queue.
     */
    private final PersistentQueue<BasicMdmItem> queue;
    private final Context context;
    /**
     * The three clients are created on first use and then reused by later processQueue calls on
     * this instance.
     */
    private TextMessageClient textMessageClient;
    private InstantLocationClient locationClient;
    private BasicMdmClient emergencyClient;

    public BasicMdmQueueProcessor(Context context, String userName) {
        this.context = context;
        queue = new QueueManager(context).basicMdmQueue(userName);
    }
    
    private TextMessageClient getTextMessageClient() {
        if(textMessageClient==null) {
            textMessageClient = new TextMessageClient(context);
        }
        return textMessageClient;
    }

    private InstantLocationClient getLocationClient() {
        if(locationClient == null) {
            locationClient = new InstantLocationClient(context);
        }
        return locationClient;
    }

    private BasicMdmClient getEmergencyClient() {
        if(emergencyClient == null) {
            emergencyClient = new BasicMdmClient(context);
        }
        return emergencyClient;
    }

    @Override
    public int processQueue() {
        // The count is only logged; the batch read below may hold fewer items.
        int noOfElements = queue.getItemCount();
        if (noOfElements != 0)
            AppLogger.verbose("BasicMdmQueueProcessor", "basicMdmQueue count=" + noOfElements);
        // At most 20 items are handled per call; the rest wait for a later call.
        List<BasicMdmItem> basicMdmItems = queue.getItems(20);
        // Keys are collected and deleted only after the loop, so the queue is not changed while
        // the batch is being walked.
        ArrayList<Long> keysToDelete = new ArrayList<>();
        int noOfProcessedItems = 0;
        for (int i = 0; i < basicMdmItems.size(); i++) {
            BasicMdmItem basicMdmItem = basicMdmItems.get(i);
            if(basicMdmItem!=null) {
                AppLogger.verbose("BasicMdmQueueProcessor", "processing basicMdmItem: " + basicMdmItem);
                // Items that are already being processed are neither sent, deleted nor counted.
                if (AppUtils.isBeingProcessed(basicMdmItem)) {
                    AppLogger.debugOnly("BasicMdmQueueProcessor", "already being processed, basicMdmItem=" + basicMdmItem);
                } else if (isTimedOut(basicMdmItem)) {
                    AppLogger.debugOnly("BasicMdmQueueProcessor", "timed out, basicMdmItem=" + basicMdmItem);
                    // A timed-out item is dropped without being sent. For attachments the file is
                    // also deleted, but only when BasicMdmHelper reports that its path is an
                    // external files path; other files are kept.
                    keysToDelete.add(basicMdmItem.getQueueId());
                    if (basicMdmItem.getType() == BasicMdmItem.Type.TEXT_MESSAGE_ATTACHMENT) {
                        BasicMdmItem.Attachment attachment =
                                basicMdmItem.getDataAsObject(BasicMdmItem.Attachment.class);
                        File file = attachment.getTypedFile().file();
                        if (new BasicMdmHelper(context).isExternalFilesPath(file.getAbsolutePath()))
                            new IOUtil().deleteFile(file);
                    }
                } else {
                    // Counts send attempts rather than successes, so a failed emergency send still
                    // adds one.
                    noOfProcessedItems++;
                    // Only the synchronous branches can return true; text messages return false
                    // and stay queued until their callback acts.
                    if(processItem(basicMdmItem)) {
                        keysToDelete.add(basicMdmItem.getQueueId());
                    }
                }
                // Pauses 500 ms between consecutive items but not after the last one. Null entries
                // skip both processing and the pause.
                if (i != basicMdmItems.size() - 1)
                    AppUtils.sleep(500L);
            }
        }
        for (Long key : keysToDelete) {
            queue.deleteItem(key);
        }
        return noOfProcessedItems;
    }

    /**
     * The limit is 18000000 ms = 5 × 60 × 60 × 1000, i.e. five hours. An item created at time T
     * times out once the clock is strictly past T + 18000000.
     */
    private boolean isTimedOut(BasicMdmItem basicMdmItem) {
        long creationTime = basicMdmItem.getCreationTimestamp();
        return creationTime + 18000000L < new Date().getTime();
    }

    // return value is indicator if the item is processed or not (should be deleted from queue)
    private boolean processItem(BasicMdmItem basicMdmItem) {
        // The process id is stored in the queue before sending, so a check made while the send is
        // running sees the item as being processed.
        markProcessing(basicMdmItem);
        boolean result;
        if (basicMdmItem.getType() == BasicMdmItem.Type.TEXT_MESSAGE_EMERGENCY) {
            BasicMdmMessageRequest emergencyMessage = basicMdmItem.getDataAsObject(BasicMdmMessageRequest.class);
            // queueOnFailure is false because the item is already queued, and re-pushing it would
            // duplicate it. The process id is reset to -1 afterwards whatever the result.
            result = getEmergencyClient().sendMessage(emergencyMessage, false);
            updateProcessId(basicMdmItem, -1);
            return result;
        }
        else if (basicMdmItem.getType() == BasicMdmItem.Type.SEND_LOCATION) {
            InstantLocationRequest instantLocation = basicMdmItem.getDataAsObject(InstantLocationRequest.class);
            result = getLocationClient().sendInstantLocation(instantLocation, false);
            updateProcessId(basicMdmItem, -1);
            return result;
        }
        else if (basicMdmItem.getType() == BasicMdmItem.Type.UPDATE_LOCATION) {
            InstantLocationRequest instantLocation = basicMdmItem.getDataAsObject(InstantLocationRequest.class);
            result = getLocationClient().updateInstantLocation(instantLocation, false);
            updateProcessId(basicMdmItem, -1);
            return result;
        }
        else if(basicMdmItem.getType() == BasicMdmItem.Type.TEXT_MESSAGE_GENERIC) {
            BasicMdmItem.Message message = basicMdmItem.getDataAsObject(BasicMdmItem.Message.class);
            TextMessageRequest textMessage = message.getRequest();
            // The callback receives the queue item itself, so it can delete the item on success or
            // push or update it on failure.
            MessageSendCallback callBack = new MessageSendCallback(context, message.getMessageId(),
                    textMessage.getToUserName(), new PrefManager(context), ManagementFactory.getInstance().getLogManager(context),
                    new BasicMdmHelper(context), textMessage.getContent(), textMessage.getUuid(),
                    message.getAttachmentPath(), textMessage.getDateSent(), textMessage.isEncrypted(), basicMdmItem);
            getTextMessageClient().sendMessage(textMessage, callBack);
            // Returning false keeps the item queued, still carrying the process id, until the
            // callback deletes or updates it.
            result = false;
        }
        else if(basicMdmItem.getType() == BasicMdmItem.Type.TEXT_MESSAGE_ATTACHMENT) {
            BasicMdmItem.Attachment attachment = basicMdmItem.getDataAsObject(BasicMdmItem.Attachment.class);
            MessageSendCallback callBack = new MessageSendCallback(context, attachment.getMessageId(),
                    attachment.getToUserName(), new PrefManager(context), ManagementFactory.getInstance().getLogManager(context),
                    new BasicMdmHelper(context), attachment.getContent(), attachment.getUuid(),
                    attachment.getTypedFile().file().getAbsolutePath(), attachment.getDateSent(), attachment.isEncrypted(), basicMdmItem);
            getTextMessageClient().sendMessageWithAttachment(attachment.getToUserName(), attachment.getDateSent(),
                    attachment.getTypedFile(), attachment.getFileName(), attachment.isEncrypted(), attachment.getUuid(), "",
                    null, attachment.getContent(), callBack);
            result = false;
        } else {
            // Unknown types are left in the queue, still marked with the process id set above.
            result = false;
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        // This processor never turns itself off.
        return true;
    }

    private void markProcessing(BasicMdmItem basicMdmItem) {
        updateProcessId(basicMdmItem, AppUtils.getProcessId());
    }

    /**
     * The whole item is written back through queue.update, so later reads of the queue see the new
     * process id.
     */
    private void updateProcessId(BasicMdmItem basicMdmItem, int processId) {
        basicMdmItem.setProcessId(processId);
        queue.update(basicMdmItem);
    }
}
