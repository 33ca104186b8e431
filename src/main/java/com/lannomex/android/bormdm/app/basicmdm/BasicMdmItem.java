/*
 * Wraps a Basic-MDM payload for the persistent queue. Each public constructor fixes the item Type
 * and serializes the payload to JSON with a Gson that formats Dates through DateTypeAdapter. The
 * consumer reads getType and calls getDataAsObject with the class that matches that type. The
 * queue sets queueId and processId through the QueueItem setters, and the item stays Serializable
 * because its payload is a plain string.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.lannomex.android.bormdm.app.textmessage.TextMessageRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import retrofit.mime.TypedFile;

/**
 * A Basic-MDM message or location waiting in the basic_mdm queue until BasicMdmQueueProcessor sends
 * it. The payload is kept as Gson JSON text, so payloads that are not Serializable survive.
 */
public class BasicMdmItem implements QueueItem, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set by the constructor and used by readers to pick the payload class. TEXT_MESSAGE_EMERGENCY
     * holds a BasicMdmMessageRequest, SEND_LOCATION and UPDATE_LOCATION an InstantLocationRequest,
     * TEXT_MESSAGE_ATTACHMENT an Attachment, and TEXT_MESSAGE_GENERIC a Message.
     */
    public enum Type {
        TEXT_MESSAGE_EMERGENCY, SEND_LOCATION, UPDATE_LOCATION, TEXT_MESSAGE_GENERIC, TEXT_MESSAGE_ATTACHMENT
    }

    /**
     * Null until the queue assigns them.
     */
    private Long queueId;
    private Integer processId;
    private final Type type;
    /**
     * Payload JSON, fixed at construction, so later changes to the payload object do not reach the
     * queued item.
     */
    private final String data;
    private final long creationTimestamp;

    public BasicMdmItem(BasicMdmMessageRequest request) {
        this(Type.TEXT_MESSAGE_EMERGENCY, request);
    }

    public BasicMdmItem(InstantLocationRequest request) {
        this(Type.SEND_LOCATION, request);
    }

    /**
     * Lets the caller choose the type, such as UPDATE_LOCATION. Any Type is accepted, so the
     * caller must keep it consistent with the payload class.
     */
    public BasicMdmItem(InstantLocationRequest request, Type type) {
        this(type, request);
    }

    public BasicMdmItem(Attachment attachment) {
        this(Type.TEXT_MESSAGE_ATTACHMENT, attachment);
    }

    public BasicMdmItem(Message message) {
        this(Type.TEXT_MESSAGE_GENERIC, message);
    }

    private BasicMdmItem(Type type, Object payload) {
        this.type = type;
        this.data = gson().toJson(payload);
        // Records creation time, not send time.
        this.creationTimestamp = System.currentTimeMillis();
    }

    /**
     * Builds a new Gson on each call. The Date adapter is registered for both writing and reading,
     * so Date fields round-trip in the same format.
     */
    private static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns a new object on each call. With a class that does not match the stored type, Gson
     * fills only the fields whose names overlap, or throws on JSON it cannot map.
     */
    public <T> T getDataAsObject(Class<T> dataClass) {
        return gson().fromJson(data, dataClass);
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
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
        // Includes the full payload JSON, so a logged item carries the message content.
        return "BasicMdmItem{queueId=" + queueId + ", processId=" + processId + ", type=" + type
                + ", creationTimestamp=" + creationTimestamp + ", data=" + data + "}";
    }

    /**
     * A message with a file. The file is kept as path and MIME type.
     */
    public static class Attachment {
        private final String toUserName;
        private final long dateSent;
        /**
         * Path and MIME type replace the TypedFile so Gson can write the attachment as plain JSON.
         * The file must still exist at that path when getTypedFile is called for the upload.
         */
        private final String filePath;
        private final String mimeType;
        private final String fromUserName;
        private final String uuid;
        private final String content;
        private final boolean encrypted;
        private final long messageId;
        private final boolean quickPhoto;

        public Attachment(String toUserName, long dateSent, TypedFile file, String fromUserName, String uuid,
                          String content, boolean encrypted, long messageId, boolean quickPhoto) {
            this.toUserName = toUserName;
            this.dateSent = dateSent;
            // The file must be non-null; storing the absolute path makes the stored location
            // independent of the process's working directory.
            this.filePath = file.file().getAbsolutePath();
            this.mimeType = file.mimeType();
            this.fromUserName = fromUserName;
            this.uuid = uuid;
            this.content = content;
            this.encrypted = encrypted;
            this.messageId = messageId;
            this.quickPhoto = quickPhoto;
        }

        /**
         * Builds a new TypedFile on each call from the stored type and path.
         */
        public TypedFile getTypedFile() {
            return new TypedFile(mimeType, new File(filePath));
        }

        public String getToUserName() {
            return toUserName;
        }

        public long getDateSent() {
            return dateSent;
        }

        /**
         * The sender's user name (the caller passes it as the sender of the upload).
         */
        public String getFileName() {
            return fromUserName;
        }

        public String getUuid() {
            return uuid;
        }

        public String getContent() {
            return content;
        }

        public boolean isEncrypted() {
            return encrypted;
        }

        public long getMessageId() {
            return messageId;
        }

        /**
         * Quick photos are deleted once sent.
         */
        public boolean shouldDeleteAfterSend() {
            return quickPhoto;
        }
    }

    /**
     * A text message without a file upload.
     */
    public static class Message {
        private final TextMessageRequest request;
        private final long messageId;
        private final String attachmentPath;

        public Message(TextMessageRequest request, long messageId, String attachmentPath) {
            this.request = request;
            this.messageId = messageId;
            this.attachmentPath = attachmentPath;
        }

        public TextMessageRequest getRequest() {
            return request;
        }

        public long getMessageId() {
            return messageId;
        }

        public String getAttachmentPath() {
            return attachmentPath;
        }
    }
}
