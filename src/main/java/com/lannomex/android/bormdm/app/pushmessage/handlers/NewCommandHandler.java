/*
 * Each run reads the current user name and, unless one was injected, opens that user's
 * waiting-command queue through QueueManager. A WaitingCommand holding only the push message id is
 * pushed onto it. The processor, built over that same queue with a CommandClient and a
 * PushMessageManager, then processes the waiting commands, and only afterwards is the push message
 * deleted for that user.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.CommandClient;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.PushMessageManager;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommandProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

/**
 * Handler for new commands: adds the command to the persistent queue and processes the queue immediately.
 */
public class NewCommandHandler extends PushMessageHandler {

    private WaitingCommandProcessor waitingCommandProcessor;
    private PersistentQueue<WaitingCommand> waitingCommandQueue;

    public NewCommandHandler(Context context, PushMessage pushMessage){
        super(context, pushMessage);
    }

    @Override
    public void run() {
        PrefManager prefManager = new PrefManager(context);
        String userName = prefManager.getUserName();
        // An injected queue is used as given and is not matched against the user name read above.
        if (waitingCommandQueue == null) {
            QueueManager queueManager = new QueueManager(context);
            waitingCommandQueue = queueManager.waitingCommandQueue(userName);
        }

        if (waitingCommandProcessor == null) {
            // Built after the queue so it wraps the same instance that receives the push below.
            waitingCommandProcessor = new WaitingCommandProcessor(waitingCommandQueue,
                    new CommandClient(context), new PushMessageManager(context));
        }

        // Only the push message id is queued.
        WaitingCommand waitingCommand = new WaitingCommand(pushMessage.getId());
        waitingCommandQueue.push(waitingCommand);
        waitingCommandProcessor.processWaitingCommands();

        // Deletion comes after queuing and processing, so the command is already stored in the
        // queue when the push message is removed.
        deletePushMessage(userName);
    }

    /**
     * Setters must be called before run to take effect, because run builds its own objects only
     * for fields that are still null.
     */
    public void setWaitingCommandProcessor(final WaitingCommandProcessor waitingCommandProcessor) {
        this.waitingCommandProcessor = waitingCommandProcessor;
    }

    public void setWaitingCommandQueue(final PersistentQueue<WaitingCommand> waitingCommandQueue) {
        this.waitingCommandQueue = waitingCommandQueue;
    }
}
