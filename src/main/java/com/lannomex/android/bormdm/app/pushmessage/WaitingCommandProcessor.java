/*
 * Drains a persistent queue of waiting command ids. Each id is fetched through CommandClient,
 * turned into a PushMessage and passed to PushMessageManager.handleMessage. Items are kept,
 * retried or deleted depending on the outcome of the fetch and the dispatch, and deletions wait
 * until the walk ends.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import android.text.TextUtils;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingCommandProcessor implements ItemProcessor {
    private final PersistentQueue<WaitingCommand> waitingQueue;
    private final CommandClient commandRepository;
    private final PushMessageManager messageManager;

    public WaitingCommandProcessor(PersistentQueue<WaitingCommand> waitingQueue,
                                   CommandClient commandClient,
                                   PushMessageManager messageManager) {
        this.waitingQueue = waitingQueue;
        this.commandRepository = commandClient;
        this.messageManager = messageManager;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int processQueue() {
        int count = waitingQueue.getItemCount();
        if (count != 0) {
            AppLogger.verbose("WaitingCommandProcessor", "waitingCommandQueue count=" + count);
        }

        WaitingCommand waitingCommand = waitingQueue.pop();
        List<Long> deletableIds = new ArrayList<>();
        int processedCount = 0;

        // The walk is bounded by the count read before it starts. Ids to delete are collected and
        // removed after the loop, so the items reached through popAt(i) do not shift during the
        // walk.
        for (int i = 0; i < count && waitingCommand != null; i++, waitingCommand = waitingQueue.popAt(i)) {
            Command command = commandRepository.fetchCommand(waitingCommand.getCommandId());

            // A null fetch is treated as a network problem. The item stays untouched, with no fail
            // count change, for the next pass.
            if (command == null) {
                AppLogger.warn("WaitingCommandProcessor", "Network problem when getting command");
            } else if (command.isNullCommand()) {
                AppLogger.warn("WaitingCommandProcessor", "Cannot get valid command (ie. not found).");
                deletableIds.add(waitingCommand.getQueueId());
            } else {
                // Counted as soon as the command is fetched, whether the dispatch then succeeds or
                // not.
                processedCount++;
                // A failed first dispatch, or a command without queue id, stays in the queue
                if (!dispatchCommand(command) && waitingCommand.getFailCount() < 1 || waitingCommand.getQueueId() == null) {
                    waitingCommand.incrementFailCount();
                    waitingQueue.update(waitingCommand);
                    AppLogger.verbose("WaitingCommandProcessor", "Fail count is incremented to " + waitingCommand.getFailCount());
                } else {
                    AppLogger.verbose("WaitingCommandProcessor", "Command will be deleted.");
                    deletableIds.add(waitingCommand.getQueueId());
                }
            }
        }

        for (Long id : deletableIds) {
            waitingQueue.deleteItem(id);
        }

        return processedCount;
    }

    /**
     * Plain alias for processQueue.
     */
    public int processWaitingCommands() {
        return processQueue();
    }

    /**
     * Returns true once handleMessage returns, including when it answered an unsupported type or
     * the handler failed inside the manager. Parse or invalid-message errors are reported back and
     * return false. Null or empty command data becomes a null JSON object.
     */
    private boolean dispatchCommand(Command command) {
        if (command != null) {
            String commandDataStr = command.getCommandData();

            try {
                JSONObject commandData = TextUtils.isEmpty(commandDataStr) ? null : new JSONObject(commandDataStr);
                PushMessage message = new PushMessage(command.getId(), command.getCommandType(), commandData);
                messageManager.handleMessage(message);
                return true;
            } catch (JSONException e) {
                AppLogger.error("WaitingCommandProcessor", "JSONException at NewCommandHandler, commandDataStr=" + commandDataStr);
                messageManager.sendInvalidMessageResult(command.getId(), command.getCommandType(), commandDataStr);
            } catch (InvalidPushMessageException e) {
                AppLogger.error("WaitingCommandProcessor", "InvalidPushMessageException at NewCommandHandler, command=" + command);
                messageManager.sendInvalidMessageResult(command.getId(), command.getCommandType(), commandDataStr);
            }
        }
        return false;
    }
}
