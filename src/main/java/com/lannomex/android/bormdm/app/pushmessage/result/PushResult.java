package com.lannomex.android.bormdm.app.pushmessage.result;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lannomex.android.bormdm.app.queue.QueueItem;

import org.json.JSONObject;

import java.util.Map;

/**
 * The result of one push message, queued until the server takes it (Gson writes it as the request body).
 */
public class PushResult implements QueueItem {
    private static final long serialVersionUID = 1L;

    private final String messageId;
    private final String type;
    private final Map<?, ?> result;
    private transient Long queueId;
    private Integer processId;
    private int failCount;
    private long waitUntilTimestamp;

    public PushResult(String messageId, String type, JSONObject result) throws InvalidPushResultException {
        if (messageId == null) {
            throw new InvalidPushResultException("messageId is null");
        }
        this.messageId = messageId;
        this.type = type;
        // Whole numbers stay whole (Gson would make 2 into 2.0).
        this.result = result == null ? null : new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create().fromJson(result.toString(), Map.class);
    }

    public String getMessageId() {
        return messageId;
    }

    public String getType() {
        return type;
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
        return "PushResult{messageId=" + messageId + ", type=" + type + ", result=" + result + "}";
    }
}
