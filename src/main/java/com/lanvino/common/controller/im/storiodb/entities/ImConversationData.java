/*
 * Holds one stored conversation's fields with plain getters and setters, plus a builder that fills
 * a fresh instance. The int type holds ChatType ids: isXmpp compares it with XMPP's id, and
 * getKind maps it onto the Kind enum. SyncExecutor compares type and remoteKey with remote sync
 * items to decide whether an item belongs here.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/** A one-on-one conversation as ImData keeps it; remoteKey and participants hold the peer's buddy key (BuddyKeyUtils). */
public class ImConversationData {
    /**
     * Declared in ChatType id order, so getKind can index values() by type - 1.
     */
    public enum Kind { Xmpp, Sip, Sms, SmsApi }

    /**
     * Stays 0 until assigned, because the builder has no setter for it; SyncExecutor uses it as
     * each message's conversationId and in ConversationId.OneOnOneId.
     */
    private long id;
    /**
     * XmppRemoteSync.sdkAccountOf matches this against the user@domain of each registered XMPP
     * account.
     */
    private String accountId = "";
    private String displayName = "";
    private long modTime;
    /**
     * A ChatType typeId; while it is 0, isXmpp is false and getKind gives Xmpp.
     */
    private int type;
    private String participants = "";
    private String remoteKey = "";
    /**
     * fetchMoreMessages skips deleted conversations unless includeDeleted is set.
     */
    private boolean deleted;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getParticipants() { return participants; }
    public void setParticipants(String participants) { this.participants = participants; }

    public String getRemoteKey() { return remoteKey; }
    public void setRemoteKey(String remoteKey) { this.remoteKey = remoteKey; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public boolean isXmpp() { return type == ChatType.XMPP.getTypeId(); }

    /**
     * Only 2..4 map directly, e.g. 3 gives values()[2] = Sms; any other value, including 5 and 0,
     * falls back to Xmpp.
     */
    public Kind getKind() { return type >= 2 && type <= 4 ? Kind.values()[type - 1] : Kind.Xmpp; }

    /**
     * Leaves id and deleted at 0 and false; createImConversationData returns the same instance
     * each call.
     */
    public static class ImConversationDataBuilder {
        private final ImConversationData data = new ImConversationData();

        public ImConversationDataBuilder setAccountId(String accountId) { data.accountId = accountId; return this; }
        public ImConversationDataBuilder setDisplayName(String displayName) { data.displayName = displayName; return this; }
        public ImConversationDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
        public ImConversationDataBuilder setType(int type) { data.type = type; return this; }
        public ImConversationDataBuilder setParticipants(String participants) { data.participants = participants; return this; }
        public ImConversationDataBuilder setRemoteKey(String remoteKey) { data.remoteKey = remoteKey; return this; }

        public ImConversationData createImConversationData() { return data; }
    }
}
