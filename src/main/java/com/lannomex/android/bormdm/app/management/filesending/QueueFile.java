/*
 * Records a file path with its user and creation time, plus the retry state (fail count and a
 * wait-until time) and the QueueItem bookkeeping. deleteFile removes the file on disk by its path.
 * The retry fields start at zero and change only through their setters; this class only stores
 * them.
 */
package com.lannomex.android.bormdm.app.management.filesending;

import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.io.File;

/**
 * A file waiting for upload in a PersistentQueue (log zip, debug zip or app backup), with its
 * retry state.
 */
public class QueueFile implements QueueItem {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so Java serialization skips it and a deserialized item has a null queue id
     * until setQueueId is called.
     */
    private transient Long queueId;
    private Integer processId;

    private final String filePath;
    private final String userName;
    private final long createdAt;
    private long waitUntilTimestamp;
    /**
     * Starts at 0 and is neither incremented nor checked here; callers set the new count
     * explicitly.
     */
    private int failCount;

    public QueueFile(String filePath, String userName, long createdAt) {
        this.filePath = filePath;
        this.userName = userName;
        this.createdAt = createdAt;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUserName() {
        return userName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns false when the file could not be deleted, including when it is already gone; the
     * stored path is kept either way.
     */
    public boolean deleteFile() {
        return new File(filePath).delete();
    }

    public long getWaitUntilTimestamp() {
        return waitUntilTimestamp;
    }

    public void setWaitUntilTimestamp(long waitUntilTimestamp) {
        this.waitUntilTimestamp = waitUntilTimestamp;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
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

    @Override
    public String toString() {
        // Lists the file and retry fields but neither queue id nor process id.
        return "QueueFile{filePath=" + filePath + ", userName=" + userName + ", createdAt=" + createdAt
                + ", failCount=" + failCount + ", waitUntil=" + waitUntilTimestamp + "}";
    }
}
