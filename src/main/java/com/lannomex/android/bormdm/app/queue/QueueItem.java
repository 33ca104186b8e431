package com.lannomex.android.bormdm.app.queue;

import java.io.Serializable;

/**
 * An item that PersistentQueue keeps: its row id in the queue and the id of the process working on it. The queue
 * stores items by Java serialization.
 */
public interface QueueItem extends Serializable {
    Long getQueueId();

    void setQueueId(Long queueId);

    Integer getProcessId();

    void setProcessId(Integer processId);
}
