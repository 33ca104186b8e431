package com.lannomex.android.bormdm.app.contacts;

import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A messaging contact: user name and the public key of each of the user's devices. Parsed by Gson
 * from the server's contact list and kept in the contacts queue.
 */
public class Contact implements QueueItem {

    private static final long serialVersionUID = 1L;

    private transient Long queueId;
    private transient Integer processId;

    private String userName;
    private List<Device> devices;

    public static class Device implements Serializable {
        private static final long serialVersionUID = 1L;

        private String udid;
        private String publicKey;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The key of the given device, or of the first device with a key when udid is null; null if
     * none.
     */
    public String getPublicKey(String udid) {
        if (devices != null) {
            for (Device device : devices) {
                if (device != null && device.publicKey != null && (udid == null || udid.equals(device.udid))) {
                    return device.publicKey;
                }
            }
        }
        return null;
    }

    /**
     * The keys of all the user's devices.
     */
    public List<String> getPublicKeys() {
        List<String> keys = new ArrayList<>();
        if (devices != null) {
            for (Device device : devices) {
                if (device != null && device.publicKey != null) {
                    keys.add(device.publicKey);
                }
            }
        }
        return keys;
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
