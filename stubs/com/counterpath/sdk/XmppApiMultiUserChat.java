// Stand-in for the SIP/XMPP SDK: multi-user chat of one XMPP account. A room lives on the in-process network with
// its member list; a member that is a local account joins a group chat when invited and gets what the others send.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;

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

  private XmppApiMultiUserChat(XmppAccount account) { this.account = account; }

  static void resetAll() { apis.clear(); roomMembers.clear(); }

  public static XmppApiMultiUserChat get(XmppAccount account) { return apis.computeIfAbsent(account, XmppApiMultiUserChat::new); }

  public XmppAccount getAccount() { return account; }

  public void addHandler(XmppMultiUserChatHandler handler) { if (!handlers.contains(handler)) handlers.add(handler); }

  public void removeHandler(XmppMultiUserChatHandler handler) { handlers.remove(handler); }

  void fire(Consumer<XmppMultiUserChatHandler> event) { handlers.forEach(event); }

  /** The room this account is in, or null. */
  public XmppMultiUserChat getRoom(String roomJid) { return rooms.get(roomJid); }

  XmppMultiUserChat join(String roomJid) { return rooms.computeIfAbsent(roomJid, jid -> new XmppMultiUserChat(this, jid)); }

  /** Joins the named room (made on first join) as one of its members. */
  public XmppMultiUserChat joinRoom(String roomJid) {
    String jid = XmppNetwork.bare(roomJid);
    List<String> members = roomMembers.computeIfAbsent(jid, k -> new CopyOnWriteArrayList<>());
    if (!members.contains(account.getUserAtDomain())) members.add(account.getUserAtDomain());
    return join(jid);
  }

  /** Creates a group chat of this account and the members, joins it and invites them. */
  public XmppMultiUserChat createGroupChat(List<String> memberBareJids) {
    String me = account.getUserAtDomain();
    String roomJid = "group-" + UUID.randomUUID().toString().substring(0, 8) + "@conference." + me.substring(me.indexOf('@') + 1);
    LinkedHashSet<String> members = new LinkedHashSet<>();
    members.add(me);
    for (String jid : memberBareJids) members.add(XmppNetwork.bare(jid));
    roomMembers.put(roomJid, new CopyOnWriteArrayList<>(members));
    for (String member : members) {
      XmppAccount peer = XmppNetwork.INSTANCE.find(member);
      if (peer == null || member.equals(me)) continue;
      XmppNetwork.INSTANCE.deliverTo(peer, () -> {
        XmppMultiUserChat peerRoom = get(peer).join(roomJid);
        get(peer).fire(h -> h.onInvited(peerRoom, me));
      });
    }
    return join(roomJid);
  }
}
