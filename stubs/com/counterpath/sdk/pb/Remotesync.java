// Stand-in for the SIP/XMPP SDK: the remote sync message types (protobuf-style getters).
package com.counterpath.sdk.pb;

public final class Remotesync {
  /** One archived message as the remote sync server keeps it for one account. */
  public static final class RemoteSyncItem {
    /** Item type 0 is an XMPP IM (2 an SMS); outgoing states 0 sent, 6 delivered, 10 seen; incoming items have 1. */
    public static final int ITEM_TYPE_IM = 0, STATE_SENT = 0, STATE_INCOMING = 1, STATE_DELIVERED = 6, STATE_SEEN = 10;

    private final String account, from, to, stanzaId, originId, threadId, content;
    private final int itemType;
    private final long clientTimestamp;
    private volatile int state;
    private volatile boolean itemRead;

    public RemoteSyncItem(long serverId, String account, String from, String to, int itemType, String stanzaId,
                          String originId, String threadId, String content, long clientTimestamp, int state, boolean itemRead) {
      this.account = account; this.from = from; this.to = to; this.itemType = itemType; this.stanzaId = stanzaId;
      this.originId = originId; this.threadId = threadId; this.content = content; this.clientTimestamp = clientTimestamp;
      this.state = state; this.itemRead = itemRead;
    }

    /** "xmpp:" and the account's user@domain. */
    public String getAccount() { return account; }
    public String getFrom() { return from; }
    public String getTo() { return to; }
    public int getItemType() { return itemType; }
    /** The id this account's archive gave the message; getOriginId is the sender's id, the same in every copy. */
    public String getStanzaId() { return stanzaId; }
    public String getOriginId() { return originId; }
    public String getThreadId() { return threadId; }
    public String getContent() { return content; }
    public long getClientTimestamp() { return clientTimestamp; }
    public int getState() { return state; }
    public boolean getItemRead() { return itemRead; }
    public void setState(int state) { this.state = state; }
    public void setItemRead(boolean itemRead) { this.itemRead = itemRead; }

    @Override
    public String toString() { return "RemoteSyncItem(" + from + " -> " + to + ", type " + itemType + ")"; }
  }
}
