/*
 * Holds one email account's settings as server fields fixed at construction plus a user name that
 * can change, together with the queue bookkeeping (queue id and process id) that QueueItem
 * requires. The constructor stores its values without checks and the getters return them
 * unchanged, so null addresses or out-of-range ports are kept as given.
 */
package com.lannomex.android.bormdm.app.management.email;

import com.lannomex.android.bormdm.app.queue.QueueItem;

/**
 * An email account pushed to the device: incoming and outgoing server settings, the password
 * (may be null) and, once added, the user name it was added for. Kept in the email queue so the
 * account can be removed again.
 */
public class Email implements QueueItem {

    /**
     * Fixes the version of the serialized form, so Java deserialization can check that stored
     * items match this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so Java serialization skips it and a deserialized item has a null queue id
     * until setQueueId is called.
     */
    private transient Long queueId;
    /**
     * Not transient, unlike queueId, so it survives serialization along with the account fields.
     */
    private Integer processId;

    private final String password;
    private final String inComingProtocol;
    private final String inComingServerAddress;
    private final int inComingServerPort;
    private final String outGoingProtocol;
    private final String outGoingServerAddress;
    private final int outGoingServerPort;
    /**
     * Not final and not set by the constructor, so it stays null until setUsername is called.
     */
    private String username;

    public Email(String password, String inComingProtocol, String inComingServerAddress, int inComingServerPort,
                 String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort) {
        this.password = password;
        this.inComingProtocol = inComingProtocol;
        this.inComingServerAddress = inComingServerAddress;
        this.inComingServerPort = inComingServerPort;
        this.outGoingProtocol = outGoingProtocol;
        this.outGoingServerAddress = outGoingServerAddress;
        this.outGoingServerPort = outGoingServerPort;
    }

    public String getPassword() {
        return password;
    }

    public String getInComingProtocol() {
        return inComingProtocol;
    }

    public String getInComingServerAddress() {
        return inComingServerAddress;
    }

    public int getInComingServerPort() {
        return inComingServerPort;
    }

    public String getOutGoingProtocol() {
        return outGoingProtocol;
    }

    public String getOutGoingServerAddress() {
        return outGoingServerAddress;
    }

    public int getOutGoingServerPort() {
        return outGoingServerPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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
