// Stand-in for the SIP/XMPP SDK: one XMPP chat with one peer. What it sends XmppNetwork routes to the peer's
// account if that is a local one: the peer gets onNewMessage (onNewChat first), the sender onSendMessageSuccess,
// then onMessageDelivered once the peer's client has it and onMessageRead when the peer calls notifyMessageRead2.
// A peer that no local account has gives onMessageDeliveryError.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class XmppChat {
  private static final AtomicInteger nextHandle = new AtomicInteger(1);
  private static final AtomicLong nextServerId = new AtomicLong(1);
  private static final XmppNetwork net = XmppNetwork.INSTANCE;

  private final XmppApiChat api;
  private final int handle = nextHandle.getAndIncrement();
  private volatile String participant;
  private volatile String threadId;
  private volatile boolean ended;

  XmppChat(XmppApiChat api) { this.api = api; }

  public int handle() { return handle; }

  public XmppApiChat getApi() { return api; }

  public void addParticipant(String jid) { participant = XmppNetwork.bare(jid); }

  String getParticipant() { return participant; }

  boolean isEnded() { return ended; }

  public void start() { startedByPeer(threadId); }

  void startedByPeer(String threadId) { this.threadId = threadId != null ? threadId : UUID.randomUUID().toString(); }

  public void accept() {}

  private String me() { return api.getAccount().getUserAtDomain(); }

  public void end() {
    if (ended) return;
    ended = true;
    api.removeChat(this);
    net.post(() -> api.fire(h -> h.onChatEnded(this, new XmppChatEvents.ChatEndedEvent(handle))));
    XmppAccount peer = net.find(participant);
    if (peer != null && peer.isEnabled()) net.post(() -> {
      XmppApiChat peerApi = XmppApiChat.get(peer);
      XmppChat peerChat = peerApi.chatWith(me(), threadId, false);
      if (peerChat == null) return;
      peerChat.ended = true;
      peerApi.removeChat(peerChat);
      peerApi.fire(h -> h.onChatEnded(peerChat, new XmppChatEvents.ChatEndedEvent(peerChat.handle)));
    });
  }

  /** refresh > 0: composing (the peer gets state 2); 0: stopped (state 1). */
  public void setComposingMessage(int refresh, int idle) {
    XmppAccount peer = net.find(participant);
    if (peer == null || !api.getAccount().isEnabled()) return;
    net.post(() -> {
      if (!net.canReceive(peer)) return;
      XmppApiChat peerApi = XmppApiChat.get(peer);
      XmppChat peerChat = peerApi.chatWith(me(), threadId, true);
      peerApi.fire(h -> h.onIsComposingMessage(peerChat, new XmppChatEvents.IsComposingMessageEvent(refresh > 0 ? 2 : 1)));
    });
  }

  /** @return the message handle, reported back in SendMessageSuccessEvent.getMessage(). */
  public int sendMessage(String text) {
    int messageHandle = nextHandle.getAndIncrement();
    String to = participant;
    if (!api.getAccount().isEnabled() || to == null) {
      net.post(() -> api.fire(h -> h.onSendMessageFailure(this, new XmppChatEvents.SendMessageFailureEvent(messageHandle))));
      return messageHandle;
    }
    // Each archive (sender's, receiver's) gives the message its own stanza id, the message id the SDK reports to that
    // side; the origin id links the two copies.
    String originId = UUID.randomUUID().toString(), stanzaId = UUID.randomUUID().toString(), peerStanzaId = UUID.randomUUID().toString();
    String me = me(), thread = threadId != null ? threadId : (threadId = UUID.randomUUID().toString());
    long now = System.currentTimeMillis();
    XmppAccount peer = net.find(to);
    RemoteSyncItem sent = new RemoteSyncItem(nextServerId.getAndIncrement(), "xmpp:" + me, me, to, RemoteSyncItem.ITEM_TYPE_IM,
        stanzaId, originId, thread, text, now, RemoteSyncItem.STATE_SENT, true);

    // The server archives and acknowledges it after a round trip, then routes it on; the peer's client gets it (now or
    // when it signs in), which is when the peer's archive shows it, and answers with a delivery receipt, queued before
    // anything the peer does next (such as a read notice).
    net.postDelayed(() -> {
      net.archive(me, sent);
      api.fire(h -> h.onSendMessageSuccess(this, new XmppChatEvents.SendMessageSuccessEvent(stanzaId, messageHandle, thread)));
      if (peer == null) {
        api.fire(h -> h.onMessageDeliveryError(this, new XmppChatEvents.MessageDeliveryErrorEvent("recipient-unavailable", messageHandle)));
        return;
      }
      net.deliverTo(peer, () -> {
        net.archive(to, new RemoteSyncItem(nextServerId.getAndIncrement(), "xmpp:" + to, me, to,
            RemoteSyncItem.ITEM_TYPE_IM, peerStanzaId, originId, thread, text, now, RemoteSyncItem.STATE_INCOMING, false));
        sent.setState(RemoteSyncItem.STATE_DELIVERED);
        long deliveredAt = System.currentTimeMillis();
        net.deliverTo(api.getAccount(), () -> {
          XmppChat senderChat = ended ? api.chatWith(to, thread, true) : this;
          api.fire(h -> h.onMessageDelivered(senderChat, new XmppChatEvents.MessageDeliveredEvent(stanzaId, messageHandle, deliveredAt)));
        });
        XmppApiChat peerApi = XmppApiChat.get(peer);
        XmppChat peerChat = peerApi.chatWith(me, thread, true);
        peerApi.fire(h -> h.onNewMessage(peerChat, new XmppChatEvents.NewMessageEvent(peerStanzaId, me, text, thread, now)));
      });
    }, XmppNetwork.ROUND_TRIP_MS);
    return messageHandle;
  }

  /** The remote sync unique id of a message: its stanza id and thread id. */
  public String GetRemoteSyncUniqueID2(String messageId, String threadId) {
    return messageId + ":" + (threadId == null ? "" : threadId);
  }

  /** Tells the sender of the message with that unique id (this side's) that it was read. */
  public void notifyMessageRead2(String threadId, String uniqueId) {
    String stanzaId = uniqueId.replaceFirst(":.*", ""), me = me();
    long now = System.currentTimeMillis();
    net.post(() -> {
      RemoteSyncItem mine = net.archived(me, i -> i.getStanzaId().equals(stanzaId));
      if (mine == null || !mine.getTo().equals(me)) return;
      mine.setItemRead(true);
      String sender = mine.getFrom();
      RemoteSyncItem theirs = net.archived(sender, i -> i.getOriginId().equals(mine.getOriginId()));
      XmppAccount senderAccount = net.find(sender);
      if (theirs == null || senderAccount == null) return;
      theirs.setState(RemoteSyncItem.STATE_SEEN);
      String senderUniqueId = GetRemoteSyncUniqueID2(theirs.getStanzaId(), theirs.getThreadId());
      net.deliverTo(senderAccount, () -> {
        XmppApiChat senderApi = XmppApiChat.get(senderAccount);
        senderApi.fire(h -> h.onMessageRead(senderApi.chatWith(me, threadId, true), new XmppChatEvents.MessageReadEvent(senderUniqueId, now, false)));
      });
    });
  }
}
