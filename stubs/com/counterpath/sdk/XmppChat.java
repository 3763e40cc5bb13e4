// Stand-in for the SIP/XMPP SDK: one XMPP chat with one peer. What it sends is routed by
// XmppNetwork to the peer's account if that is a local account: the peer gets onNewMessage (and
// onNewChat first), the sender gets onSendMessageSuccess, then onMessageDelivered when the peer's
// client received it (its automatic receipt) and onMessageRead when the peer calls
// notifyMessageRead2. A peer that no local account has gives onMessageDeliveryError.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class XmppChat {
  private static final AtomicInteger nextHandle = new AtomicInteger(1);
  private static final AtomicInteger nextMessage = new AtomicInteger(1);
  private static final AtomicLong nextServerId = new AtomicLong(1);

  private final XmppApiChat api;
  private final int handle = nextHandle.getAndIncrement();
  private volatile String participant;
  private volatile String threadId;
  private volatile boolean started;
  private volatile boolean accepted;
  private volatile boolean ended;

  XmppChat(XmppApiChat api) {
    this.api = api;
  }

  public int handle() { return handle; }

  public XmppApiChat getApi() { return api; }

  public void addParticipant(String jid) { participant = XmppNetwork.bare(jid); }

  String getParticipant() { return participant; }

  boolean isEnded() { return ended; }

  public void start() {
    started = true;
    if (threadId == null) threadId = UUID.randomUUID().toString();
  }

  void startedByPeer(String threadId) {
    started = true;
    this.threadId = threadId != null ? threadId : UUID.randomUUID().toString();
  }

  public void accept() { accepted = true; }

  public void end() {
    if (ended) return;
    ended = true;
    api.removeChat(this);
    final String me = api.getAccount().getUserAtDomain();
    final XmppNetwork net = XmppNetwork.INSTANCE;
    net.post(() -> api.fire(h -> h.onChatEnded(this, new XmppChatEvents.ChatEndedEvent(handle))));
    XmppAccount peer = net.find(participant);
    if (peer != null && peer.isEnabled()) {
      net.post(() -> {
        XmppApiChat peerApi = XmppApiChat.get(peer);
        XmppChat peerChat = peerApi.chatWith(me, threadId, false);
        if (peerChat != null) {
          peerChat.ended = true;
          peerApi.removeChat(peerChat);
          peerApi.fire(h -> h.onChatEnded(peerChat, new XmppChatEvents.ChatEndedEvent(peerChat.handle)));
        }
      });
    }
  }

  /** refresh > 0 means composing (the peer gets state 2); 0 and 0 means stopped (state 1). */
  public void setComposingMessage(int refresh, int idle) {
    final int state = refresh > 0 ? 2 : 1;
    final String me = api.getAccount().getUserAtDomain();
    XmppAccount peer = XmppNetwork.INSTANCE.find(participant);
    if (peer == null || !api.getAccount().isEnabled()) return;
    XmppNetwork.INSTANCE.post(() -> {
      if (!XmppNetwork.INSTANCE.canReceive(peer)) return;
      XmppApiChat peerApi = XmppApiChat.get(peer);
      XmppChat peerChat = peerApi.chatWith(me, threadId, true);
      peerApi.fire(h -> h.onIsComposingMessage(peerChat, new XmppChatEvents.IsComposingMessageEvent(state)));
    });
  }

  /** @return the handle of this message, reported back in SendMessageSuccessEvent.getMessage(). */
  public int sendMessage(String text) {
    final int messageHandle = nextMessage.getAndIncrement();
    // Each archive (the sender's and the receiver's) gives the message its own stanza id, which is
    // the message id the SDK reports to that side; the origin id links the two copies.
    final String originId = UUID.randomUUID().toString();
    final String stanzaId = UUID.randomUUID().toString();
    final String peerStanzaId = UUID.randomUUID().toString();
    final String me = api.getAccount().getUserAtDomain();
    final String to = participant;
    final String thread = threadId != null ? threadId : (threadId = UUID.randomUUID().toString());
    final long now = System.currentTimeMillis();
    final XmppNetwork net = XmppNetwork.INSTANCE;

    if (!api.getAccount().isEnabled() || to == null) {
      net.post(() -> api.fire(h -> h.onSendMessageFailure(this, new XmppChatEvents.SendMessageFailureEvent(messageHandle))));
      return messageHandle;
    }

    final XmppAccount peer = net.find(to);
    final Remotesync.RemoteSyncItem sent = new Remotesync.RemoteSyncItem(nextServerId.getAndIncrement(), "xmpp:" + me,
        me, to, Remotesync.RemoteSyncItem.ITEM_TYPE_IM, stanzaId, originId, thread, text, now, Remotesync.RemoteSyncItem.STATE_SENT, true);
    net.archive(me, sent);

    final Remotesync.RemoteSyncItem received = peer == null ? null : new Remotesync.RemoteSyncItem(nextServerId.getAndIncrement(),
        "xmpp:" + to, me, to, Remotesync.RemoteSyncItem.ITEM_TYPE_IM, peerStanzaId, originId, thread, text, now,
        Remotesync.RemoteSyncItem.STATE_INCOMING, false);
    if (received != null) net.archive(to, received);

    // The server takes it and acknowledges after a round trip; then it routes it on. A peer that no
    // local account has gives a delivery error; otherwise the peer's client gets it (now, or when it
    // signs in) and answers with a delivery receipt.
    net.postDelayed(() -> {
      api.fire(h -> h.onSendMessageSuccess(this, new XmppChatEvents.SendMessageSuccessEvent(stanzaId, messageHandle, thread)));
      if (peer == null) {
        api.fire(h -> h.onMessageDeliveryError(this, new XmppChatEvents.MessageDeliveryErrorEvent("recipient-unavailable", messageHandle)));
        return;
      }
      net.deliverTo(peer, () -> {
        // The receipt is queued first, so it reaches the sender before anything the peer does next
        // (such as a read notice).
        sent.setState(Remotesync.RemoteSyncItem.STATE_DELIVERED);
        final long deliveredAt = System.currentTimeMillis();
        net.deliverTo(api.getAccount(), () -> {
          XmppChat senderChat = ended ? api.chatWith(to, thread, true) : this;
          api.fire(h -> h.onMessageDelivered(senderChat, new XmppChatEvents.MessageDeliveredEvent(stanzaId, messageHandle, deliveredAt)));
        });
        XmppApiChat peerApi = XmppApiChat.get(peer);
        XmppChat peerChat = peerApi.chatWith(me, thread, true);
        peerApi.fire(h -> h.onNewMessage(peerChat, new XmppChatEvents.NewMessageEvent(peerStanzaId, me, text, thread, now)));
        peerApi.fire(h -> h.onNotifyMessageDeliveredSuccess(peerChat, new XmppChatEvents.NotifyMessageDeliveredSuccessEvent(peerStanzaId)));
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
    if (uniqueId == null) return;
    final String stanzaId = uniqueId.contains(":") ? uniqueId.substring(0, uniqueId.indexOf(':')) : uniqueId;
    final String me = api.getAccount().getUserAtDomain();
    final XmppNetwork net = XmppNetwork.INSTANCE;
    final long now = System.currentTimeMillis();
    net.post(() -> {
      Remotesync.RemoteSyncItem mine = net.archivedItem(me, stanzaId);
      api.fire(h -> h.onNotifyMessageDisplayedSuccess(this, new XmppChatEvents.NotifyMessageDisplayedSuccessEvent(uniqueId)));
      if (mine == null || !mine.getTo().equals(me)) return;
      mine.setItemRead(true);
      final String sender = mine.getFrom();
      Remotesync.RemoteSyncItem theirs = net.archivedItemByOrigin(sender, mine.getOriginId());
      XmppAccount senderAccount = net.find(sender);
      if (theirs == null || senderAccount == null) return;
      theirs.setState(Remotesync.RemoteSyncItem.STATE_SEEN);
      final String senderUniqueId = GetRemoteSyncUniqueID2(theirs.getStanzaId(), theirs.getThreadId());
      net.deliverTo(senderAccount, () -> {
        XmppApiChat senderApi = XmppApiChat.get(senderAccount);
        XmppChat senderChat = senderApi.chatWith(me, threadId, true);
        senderApi.fire(h -> h.onMessageRead(senderChat, new XmppChatEvents.MessageReadEvent(senderUniqueId, now, false)));
      });
    });
  }
}
