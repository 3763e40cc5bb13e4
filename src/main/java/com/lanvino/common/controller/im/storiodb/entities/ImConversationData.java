package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/**
 * A one-on-one conversation, as kept in ImData's conversations table. remoteKey and participants
 * hold the buddy key (BuddyKeyUtils) of the peer.
 */
public class ImConversationData {
    public enum Kind { Xmpp, Sip, Sms, SmsApi }

    private long id;
    private String accountId = "";
    private String displayName = "";
    private long modTime;
    private int type;
    private String participants = "";
    private String remoteKey = "";
    private boolean deleted;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    /** user@domain of the local account. */
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public long getModTime() { return modTime; }
    public void setModTime(long modTime) { this.modTime = modTime; }

    /** ChatType.typeId */
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public String getParticipants() { return participants; }
    public void setParticipants(String participants) { this.participants = participants; }

    public String getRemoteKey() { return remoteKey; }
    public void setRemoteKey(String remoteKey) { this.remoteKey = remoteKey; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public boolean isXmpp() { return type == ChatType.XMPP.getTypeId(); }

    public Kind getKind() {
        if (type == ChatType.SIP.getTypeId()) return Kind.Sip;
        if (type == ChatType.SMS.getTypeId()) return Kind.Sms;
        if (type == ChatType.SMS_API.getTypeId()) return Kind.SmsApi;
        return Kind.Xmpp;
    }

    @Override
    public String toString() {
        return "ImConversationData(id=" + id + ", remoteKey=" + remoteKey + ", type=" + type + ")";
    }

    public static class ImConversationDataBuilder {
        private final ImConversationData data = new ImConversationData();

        public ImConversationDataBuilder setAccountId(String accountId) { data.accountId = accountId; return this; }
        public ImConversationDataBuilder setDisplayName(String displayName) { data.displayName = displayName; return this; }
        public ImConversationDataBuilder setModTime(long modTime) { data.modTime = modTime; return this; }
        public ImConversationDataBuilder setType(int type) { data.type = type; return this; }
        public ImConversationDataBuilder setParticipants(String participants) { data.participants = participants; return this; }
        public ImConversationDataBuilder setRemoteKey(String remoteKey) { data.remoteKey = remoteKey; return this; }

        public ImConversationData createImConversationData() {
            ImConversationData copy = new ImConversationData();
            copy.accountId = data.accountId;
            copy.displayName = data.displayName;
            copy.modTime = data.modTime;
            copy.type = data.type;
            copy.participants = data.participants;
            copy.remoteKey = data.remoteKey;
            return copy;
        }
    }
}
