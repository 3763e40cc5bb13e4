// Stand-in for the SIP/XMPP SDK: the chat service of one XMPP account. It creates chats and calls the handlers
// added to it on the SDK's callback thread (XmppNetwork).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppApiChat {
  private static final Map<XmppAccount, XmppApiChat> apis = new ConcurrentHashMap<>();

  private final XmppAccount account;
  private final List<XmppChatHandler> handlers = new CopyOnWriteArrayList<>();
  private final List<XmppChat> chats = new CopyOnWriteArrayList<>();

  private XmppApiChat(XmppAccount account) { this.account = account; }

  static void resetAll() { apis.clear(); }

  public static XmppApiChat get(XmppAccount account) { return apis.computeIfAbsent(account, XmppApiChat::new); }

  public XmppAccount getAccount() { return account; }

  public XmppChat newChat() {
    XmppChat chat = new XmppChat(this);
    chats.add(chat);
    return chat;
  }

  public void addHandler(XmppChatHandler handler) {
    if (!handlers.contains(handler)) handlers.add(handler);
    XmppNetwork.INSTANCE.flush(account);
  }

  public void removeHandler(XmppChatHandler handler) { handlers.remove(handler); }

  boolean hasHandlers() { return !handlers.isEmpty(); }

  /** Calls every handler now, on the callback thread. */
  void fire(Consumer<XmppChatHandler> event) { handlers.forEach(event); }

  void removeChat(XmppChat chat) { chats.remove(chat); }

  /** The open chat with the peer; with none and create, a new one the peer started, announced with onNewChat. */
  XmppChat chatWith(String peer, String threadId, boolean create) {
    for (XmppChat chat : chats) if (!chat.isEnded() && peer.equals(chat.getParticipant())) return chat;
    if (!create) return null;
    XmppChat chat = newChat();
    chat.addParticipant(peer);
    chat.startedByPeer(threadId);
    fire(h -> h.onNewChat(chat, new XmppChatEvents.NewChatEvent(peer)));
    return chat;
  }
}
