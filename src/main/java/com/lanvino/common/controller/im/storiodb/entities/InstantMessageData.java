/*
 * Holds one stored one-on-one message with getters, setters and a fluent builder. The int status
 * holds MessageStatus codes, and isIncoming derives the direction from it. Message and
 * remoteAddress start as "", and their setters turn null into "", including when called through
 * the builder. File information is kept as a path string, which getFileInfo and setFileInfo
 * convert to and from FileInfo.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.filetransfer.FileInfo;

/**
 * A one-on-one message, as kept in ImData's messages table. Statuses: see MessageStatus.
 */
public class InstantMessageData {
    /**
     * Stays 0 until assigned, because the builder has no setter for it.
     */
    private long id;
    private long conversationId;
    private String message = "";
    /**
     * isIncoming reads the direction from this code's range: 10 and 31 count as incoming, while 4
     * and 42 count as outgoing.
     */
    private int status;
    private long time;
    private long modTime;
    /**
     * SyncExecutor stores the remote stanza id here and queries getMessageByExternalId with that
     * same id before adding, so a repeated sync item updates the message instead of duplicating
     * it.
     */
    private String externalId;
    private String remoteAddress = "";
    private String xmppThreadId;
    /**
     * SyncExecutor sets this to "stanzaId:threadId"; getStanzaFromMessageID takes back the part
     * before the first colon.
     */
    private String uniqueID;
    private long timeDelivered;
    private long timeSeen;
    private String filePath;
    /**
     * Boxed, so unlike the primitive fields it can hold null.
     */
    private Long fileSize;
    private boolean fileUpload;
    private int progress;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getConversationId() { return conversationId; }
    public void setConversationId(long conversationId) { this.conversationId = conversationId; }

    public String getMessage() { return message; }
    /**
     * Null is stored as "", so getMessage returns "" instead of null.
     */
    public void setMessage(String message) { this.message = message == null ? "" : message; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    /**
     * The direction is not stored on its own, so setting a status from the other range flips it.
     */
    public boolean isIncoming() { return MessageStatus.isIncoming(status); }

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public String getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(String remoteAddress) { this.remoteAddress = remoteAddress == null ? "" : remoteAddress; }

    public String getXmppThreadId() { return xmppThreadId; }
    public void setXmppThreadId(String xmppThreadId) { this.xmppThreadId = xmppThreadId; }

    public String getUniqueID() { return uniqueID; }
    public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }

    public long getTimeDelivered() { return timeDelivered; }
    public void setTimeDelivered(long timeDelivered) { this.timeDelivered = timeDelivered; }

    public long getTimeSeen() { return timeSeen; }
    public void setTimeSeen(long timeSeen) { this.timeSeen = timeSeen; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

    public boolean isFileUpload() { return fileUpload; }
    public void setFileUpload(boolean fileUpload) { this.fileUpload = fileUpload; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    /**
     * A null path gives null; otherwise the stored string goes to FileInfo.from.
     */
    public FileInfo getFileInfo() { return filePath == null ? null : FileInfo.from(filePath); }
    /**
     * The inverse of getFileInfo: null clears the path; otherwise FileInfo's string form is
     * stored.
     */
    public void setFileInfo(FileInfo fileInfo) { this.filePath = fileInfo == null ? null : fileInfo.getAsString(); }

    public static class InstantMessageDataBuilder {
        /**
         * Every setter writes into this one instance, and createInstantMessageData returns it
         * directly, so later setter calls still change the message already handed out.
         */
        private final InstantMessageData data = new InstantMessageData();

        public InstantMessageDataBuilder setConversationId(long conversationId) { data.conversationId = conversationId; return this; }
        public InstantMessageDataBuilder setFilePath(String filePath) { data.filePath = filePath; return this; }
        public InstantMessageDataBuilder setTime(long time) { data.time = time; return this; }
        public InstantMessageDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
        public InstantMessageDataBuilder setStatus(int status) { data.status = status; return this; }
        public InstantMessageDataBuilder setFileSize(Long fileSize) { data.fileSize = fileSize; return this; }
        public InstantMessageDataBuilder setExternalId(String externalId) { data.externalId = externalId; return this; }
        /**
         * Unlike the other builder setters, these two go through the entity's own setters, so null
         * becomes "" here as well.
         */
        public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) { data.setRemoteAddress(remoteAddress); return this; }
        public InstantMessageDataBuilder setMessage(String message) { data.setMessage(message); return this; }
        public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) { data.xmppThreadId = xmppThreadId; return this; }

        public InstantMessageData createInstantMessageData() { return data; }
    }
}
