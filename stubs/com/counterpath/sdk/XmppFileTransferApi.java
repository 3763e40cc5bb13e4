// Stand-in for the SIP/XMPP SDK: XMPP file transfer of one account. sendFile (a far party's offer) gives the
// peer account's handlers onNewFileTransfer; an accepted file's bytes are copied in process.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppFileTransferApi {
  private static final Map<XmppAccount, XmppFileTransferApi> apis = new ConcurrentHashMap<>();

  private final XmppAccount account;
  private final CopyOnWriteArrayList<XmppFileTransferHandler> handlers = new CopyOnWriteArrayList<>();

  private XmppFileTransferApi(XmppAccount account) {
    this.account = account;
  }

  static void resetAll() {
    apis.clear();
  }

  public static XmppFileTransferApi get(XmppAccount account) {
    return apis.computeIfAbsent(account, XmppFileTransferApi::new);
  }

  public XmppAccount getAccount() { return account; }

  public void addHandler(XmppFileTransferHandler handler) { handlers.addIfAbsent(handler); }

  public void removeHandler(XmppFileTransferHandler handler) { handlers.remove(handler); }

  void fire(Consumer<XmppFileTransferHandler> event) {
    XmppNetwork.INSTANCE.post(() -> handlers.forEach(event));
  }

  /** Offers the file to the peer account, once it can take it (see XmppNetwork.deliverTo). */
  public void sendFile(String peerBareJid, File file) {
    XmppAccount peer = XmppNetwork.INSTANCE.find(peerBareJid);
    if (peer == null) return;
    XmppFileTransfer transfer = new XmppFileTransfer(get(peer), account.getUserAtDomain(), file);
    XmppNetwork.INSTANCE.deliverTo(peer, () -> get(peer).handlers.forEach(h -> h.onNewFileTransfer(transfer)));
  }
}
