// Stand-in for the SIP/XMPP SDK: one multi-user chat room as one account is in it (see XmppApiMultiUserChat).
package com.counterpath.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class XmppMultiUserChat {
  private static final AtomicInteger nextHandle = new AtomicInteger(1);

  private final XmppApiMultiUserChat api;
  private final String roomJid;

  XmppMultiUserChat(XmppApiMultiUserChat api, String roomJid) {
    this.api = api;
    this.roomJid = roomJid;
  }

  public XmppApiMultiUserChat getApi() { return api; }

  public String getRoomJid() { return roomJid; }

  /** The account's local part. */
  public String getNickname() { return me().substring(0, me().indexOf('@')); }

  public List<String> getMembers() { return new ArrayList<>(XmppApiMultiUserChat.roomMembers.getOrDefault(roomJid, new ArrayList<>())); }

  private String me() { return api.getAccount().getUserAtDomain(); }

  /** Sends to every other member that is a local account; @return the handle onRoomMessageSent reports. */
  public int sendMessage(String text) {
    int handle = nextHandle.getAndIncrement();
    String stanzaId = UUID.randomUUID().toString();
    long now = System.currentTimeMillis();
    XmppNetwork.INSTANCE.postDelayed(() -> api.fire(h -> h.onRoomMessageSent(this, handle, stanzaId)), XmppNetwork.ROUND_TRIP_MS);
    toOthers(peerApi -> {
      XmppMultiUserChat peerRoom = peerApi.join(roomJid);
      peerApi.fire(h -> h.onRoomMessage(peerRoom, getNickname(), me(), stanzaId, text, now));
    });
    return handle;
  }

  public void setComposing(boolean composing) {
    toOthers(peerApi -> {
      XmppMultiUserChat peerRoom = peerApi.getRoom(roomJid);
      if (peerRoom != null) peerApi.fire(h -> h.onParticipantComposing(peerRoom, getNickname(), composing));
    });
  }

  private void toOthers(java.util.function.Consumer<XmppApiMultiUserChat> delivery) {
    for (String member : getMembers()) {
      XmppAccount peer = XmppNetwork.INSTANCE.find(member);
      if (peer != null && !member.equals(me())) XmppNetwork.INSTANCE.deliverTo(peer, () -> delivery.accept(XmppApiMultiUserChat.get(peer)));
    }
  }
}
