/*
 * Queue entry holding the id of a command still to be fetched, with a counter that callers raise
 * after each failed attempt.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import com.lannomex.android.bormdm.app.queue.QueueItem;

/**
 * The id of a command that the device still has to fetch from the server.
 */
public class WaitingCommand implements QueueItem {
    private static final long serialVersionUID = 1L;

    private final String commandId;
    private int failCount;
    /**
     * Transient, so serialization skips it and setQueueId must supply it again after the item is
     * read back.
     */
    private transient Long queueId;
    /**
     * Unlike queueId, this field is not transient, so it is stored with the item.
     */
    private Integer processId;

    public WaitingCommand(String commandId) {
        this.commandId = commandId;
    }

    public String getCommandId() {
        return commandId;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * Plain increment with no upper bound and no locking.
     */
    public void incrementFailCount() {
        failCount++;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }
}
