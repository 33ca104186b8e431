/*
 * Holds the immutable fields of one outgoing text message as passed to
 * TextMessageService.sendMessage. The 8-argument constructor takes uuid before meta and forwards
 * to the 9-argument one, which takes meta before uuid, with a null deviceUDID. Callers must match
 * the argument order of the constructor they use, because the two adjacent String parameters are
 * swapped between them. fromUDID and deviceUDID have no getters here.
 */
package com.lannomex.android.bormdm.app.textmessage;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Json model of a text message sent to the server.
 */

public class TextMessageRequest extends SerializableModel {

    private final String toUserName;
    private final long dateSent;
    private final String content;
    private final String fromUserName;
    private final String uuid;
    /**
     * The sending device's udid, as supplied by TextMessageReceiver from AndroidHelper.getUdid.
     */
    private final String fromUDID;
    private final boolean encrypted;
    private final String meta;
    /**
     * Target device udid; null when built through the 8-argument constructor.
     */
    private final String deviceUDID;

    public TextMessageRequest(String toUserName, long dateSent, String content, String fromUserName,
                              String fromUDID, boolean encrypted, String uuid, String meta) {
        // meta and uuid are passed in swapped positions to match the other constructor's parameter
        // order.
        this(toUserName, dateSent, content, fromUserName, fromUDID, encrypted, meta, uuid, null);
    }

    public TextMessageRequest(String toUserName, long dateSent, String content, String fromUserName,
                              String fromUDID, boolean encrypted, String meta, String uuid, String deviceUdid) {
        this.toUserName = toUserName;
        this.dateSent = dateSent;
        this.content = content;
        this.fromUserName = fromUserName;
        this.fromUDID = fromUDID;
        this.encrypted = encrypted;
        this.meta = meta;
        this.uuid = uuid;
        this.deviceUDID = deviceUdid;
    }

    public String getToUserName() {
        return toUserName;
    }

    public long getDateSent() {
        return dateSent;
    }

    public String getContent() {
        return content;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMeta() {
        return meta;
    }
}
