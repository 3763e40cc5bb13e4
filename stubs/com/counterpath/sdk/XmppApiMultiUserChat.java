// Stand-in for the SIP/XMPP SDK: multi-user chat of one XMPP account. A group chat is a room on
// the in-process network with a fixed member list; every member account that is a local account
// joins it when it is invited and gets what the others send.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppApiMultiUserChat {
  private static final Map<XmppAccount, XmppApiMultiUserChat> apis = new ConcurrentHashMap<>();
  /** Room JID -> member bare JIDs, kept by the "server". */
  static final Map<String, List<String>> roomMembers = new ConcurrentHashMap<>();

  private final XmppAccount account;
  private final List<XmppMultiUserChatHandler> handlers = new CopyOnWriteArrayList<>();
  private final Map<String, XmppMultiUserChat> rooms = new ConcurrentHashMap<>();

  private XmppApiMultiUserChat(XmppAccount account) {
    this.account = account;
  }

  static void resetAll() {
    apis.clear();
    roomMembers.clear();
  }

  public static XmppApiMultiUserChat get(XmppAccount account) {
    return apis.computeIfAbsent(account, XmppApiMultiUserChat::new);
  }

  public XmppAccount getAccount() { return account; }

  public void addHandler(XmppMultiUserChatHandler handler) {
    if (!handlers.contains(handler)) handlers.add(handler);
  }

  public void removeHandler(XmppMultiUserChatHandler handler) {
    handlers.remove(handler);
  }

  void fire(Consumer<XmppMultiUserChatHandler> event) {
    for (XmppMultiUserChatHandler handler : handlers) {
      try {
        event.accept(handler);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /** The room this account is in, or null. */
  public XmppMultiUserChat getRoom(String roomJid) {
    return rooms.get(roomJid);
  }

  XmppMultiUserChat join(String roomJid) {
    return rooms.computeIfAbsent(roomJid, jid -> new XmppMultiUserChat(this, jid));
  }

  /** Joins the named room (created on first join); the account becomes one of its members. */
  public XmppMultiUserChat joinRoom(String roomJid) {
    String jid = XmppNetwork.bare(roomJid);
    List<String> members = roomMembers.computeIfAbsent(jid, k -> new CopyOnWriteArrayList<>());
    if (!members.contains(account.getUserAtDomain())) members.add(account.getUserAtDomain());
    return join(jid);
  }

  /**
   * Creates a group chat with the members (and this account) and invites them.
   * @return the room, joined.
   */
  public XmppMultiUserChat createGroupChat(List<String> memberBareJids) {
    String me = account.getUserAtDomain();
    String domain = me.substring(me.indexOf('@') + 1);
    String roomJid = "group-" + UUID.randomUUID().toString().substring(0, 8) + "@conference." + domain;
    LinkedHashSet<String> members = new LinkedHashSet<>();
    members.add(me);
    for (String jid : memberBareJids) members.add(XmppNetwork.bare(jid));
    roomMembers.put(roomJid, new CopyOnWriteArrayList<>(members));
    XmppMultiUserChat room = join(roomJid);
    for (String member : members) {
      if (member.equals(me)) continue;
      XmppAccount peer = XmppNetwork.INSTANCE.find(member);
      if (peer == null) continue;
      XmppNetwork.INSTANCE.deliverTo(peer, () -> {
        XmppApiMultiUserChat peerApi = get(peer);
        XmppMultiUserChat peerRoom = peerApi.join(roomJid);
        peerApi.fire(h -> h.onInvited(peerRoom, me));
      });
    }
    return room;
  }
}
