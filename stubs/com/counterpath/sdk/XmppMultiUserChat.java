// Stand-in for the SIP/XMPP SDK: one multi-user chat room as one account is in it
// (see XmppApiMultiUserChat). The nickname is the account's local part.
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

  public String getNickname() {
    String me = api.getAccount().getUserAtDomain();
    return me.substring(0, Math.max(0, me.indexOf('@')));
  }

  public List<String> getMembers() {
    List<String> members = XmppApiMultiUserChat.roomMembers.get(roomJid);
    return members == null ? new ArrayList<>() : new ArrayList<>(members);
  }

  /** Sends to every other member; @return the handle reported in onRoomMessageSent. */
  public int sendMessage(String text) {
    final int handle = nextHandle.getAndIncrement();
    final String stanzaId = UUID.randomUUID().toString();
    final long now = System.currentTimeMillis();
    final String me = api.getAccount().getUserAtDomain();
    final String nick = getNickname();
    final XmppNetwork net = XmppNetwork.INSTANCE;
    net.postDelayed(() -> api.fire(h -> h.onRoomMessageSent(this, handle, stanzaId)), XmppNetwork.ROUND_TRIP_MS);
    for (String member : getMembers()) {
      if (member.equals(me)) continue;
      XmppAccount peer = net.find(member);
      if (peer == null) continue;
      net.deliverTo(peer, () -> {
        XmppApiMultiUserChat peerApi = XmppApiMultiUserChat.get(peer);
        XmppMultiUserChat peerRoom = peerApi.join(roomJid);
        peerApi.fire(h -> h.onRoomMessage(peerRoom, nick, me, stanzaId, text, now));
      });
    }
    return handle;
  }

  public void setComposing(boolean composing) {
    final String me = api.getAccount().getUserAtDomain();
    final String nick = getNickname();
    for (String member : getMembers()) {
      if (member.equals(me)) continue;
      XmppAccount peer = XmppNetwork.INSTANCE.find(member);
      if (peer == null || !peer.isEnabled()) continue;
      XmppNetwork.INSTANCE.post(() -> {
        XmppApiMultiUserChat peerApi = XmppApiMultiUserChat.get(peer);
        XmppMultiUserChat peerRoom = peerApi.getRoom(roomJid);
        if (peerRoom != null) peerApi.fire(h -> h.onParticipantComposing(peerRoom, nick, composing));
      });
    }
  }
}
