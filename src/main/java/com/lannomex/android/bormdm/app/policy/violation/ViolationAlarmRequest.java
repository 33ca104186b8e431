package com.lannomex.android.bormdm.app.policy.violation;

import android.location.Location;

import com.lannomex.android.bormdm.app.SerializableModel;
import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.io.Serializable;

/**
 * One policy violation reported to the server (POST /violations). It waits in the violations queue
 * until sent. queueId is transient, so it is not sent; the queue sets it again on every read.
 */
public class ViolationAlarmRequest extends SerializableModel implements QueueItem, Serializable {

    private static final long serialVersionUID = 1L;

    private transient Long queueId;
    private transient Integer processId;
    private final String type;
    private final String extra;
    private final long timestamp;
    private Double latitude;
    private Double longitude;

    public ViolationAlarmRequest(String type, String extra, Location lastLocation) {
        this.type = type;
        this.extra = extra;
        this.timestamp = System.currentTimeMillis();
        if (lastLocation != null) {
            this.latitude = lastLocation.getLatitude();
            this.longitude = lastLocation.getLongitude();
        }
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
