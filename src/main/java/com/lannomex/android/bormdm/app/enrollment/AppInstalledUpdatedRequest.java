package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;
import com.lannomex.android.bormdm.app.queue.QueueItem;

/**
 * Body of POST /devices/{udid}/appInstalled/{packageName}; queued until the server confirms it.
 * The queue fields are transient, so Gson leaves them out of the body.
 */
public class AppInstalledUpdatedRequest extends SerializableModel implements QueueItem {

    private static final long serialVersionUID = 1L;

    private transient Long queueId;
    private transient Integer processId;

    private final String packageName;
    // The app event as JSON text (DeviceStateReporter's installed/updated payload).
    private final String payload;

    public AppInstalledUpdatedRequest(String packageName, String payload) {
        this.packageName = packageName;
        this.payload = payload;
    }

    public String getPackageName() {
        return packageName;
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
