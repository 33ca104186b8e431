/*
 * Carries one queued restore request from the app_restore push to AppRestorer. AppRestorer reads
 * the link, package and message id, and writes failCount and waitUntilTimestamp back between
 * attempts.
 */
package com.lannomex.android.bormdm.app.management.app.backup;

import com.lannomex.android.bormdm.app.queue.QueueItem;

/**
 * One pending app restore from an app_restore push: the backup link, the package and the time
 * the backup was made (null when unknown), with its retry state.
 */
public class AppRestoreInfo implements QueueItem {

    private static final long serialVersionUID = 1L;

    /**
     * transient, so Java serialization leaves the queue id out, while processId is written.
     */
    private transient Long queueId;
    private Integer processId;

    private final String backupUrl;
    private final String packageName;
    /**
     * Null when the push gave no backup time.
     */
    private final Long createdAt;
    private final String messageId;
    /**
     * Failed downloads so far; AppRestorer gives up on the failure that would bring this to 10.
     */
    private int failCount;
    /**
     * Epoch milliseconds before which AppRestorer skips the item; the default 0 lets it run at
     * once.
     */
    private long waitUntilTimestamp;

    public AppRestoreInfo(String backupUrl, String packageName, Long createdAt, String messageId) {
        this.backupUrl = backupUrl;
        this.packageName = packageName;
        this.createdAt = createdAt;
        this.messageId = messageId;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public long getWaitUntilTimestamp() {
        return waitUntilTimestamp;
    }

    public void setWaitUntilTimestamp(long waitUntilTimestamp) {
        this.waitUntilTimestamp = waitUntilTimestamp;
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
        return "AppRestoreInfo{packageName=" + packageName + ", createdAt=" + createdAt
                + ", messageId=" + messageId + ", failCount=" + failCount + "}";
    }
}
