// Stand-in for the SIP/XMPP SDK: XMPP file transfer of one account. sendFile offers a file to a
// peer; if the peer is a local account its handlers get onNewFileTransfer, and when it accepts,
// the bytes are copied in process with progress reported to both sides.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class XmppFileTransferApi {
  private static final Map<XmppAccount, XmppFileTransferApi> apis = new ConcurrentHashMap<>();

  private final XmppAccount account;
  private final List<XmppFileTransferHandler> handlers = new CopyOnWriteArrayList<>();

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

  public void addHandler(XmppFileTransferHandler handler) {
    if (!handlers.contains(handler)) handlers.add(handler);
  }

  public void removeHandler(XmppFileTransferHandler handler) {
    handlers.remove(handler);
  }

  void fire(Consumer<XmppFileTransferHandler> event) {
    XmppNetwork.INSTANCE.post(() -> {
      for (XmppFileTransferHandler handler : handlers) event.accept(handler);
    });
  }

  /** Offers the file to the peer; the returned transfer is the sending side. */
  public XmppFileTransfer sendFile(String peerBareJid, File file) {
    XmppFileTransfer outgoing = new XmppFileTransfer(this, XmppNetwork.bare(peerBareJid), file.getName(), file.length(), false);
    outgoing.source = file;
    XmppAccount peer = XmppNetwork.INSTANCE.find(peerBareJid);
    if (peer == null || !peer.isEnabled() || !account.isEnabled()) {
      outgoing.finish(XmppFileTransfer.END_FAILED);
      return outgoing;
    }
    XmppFileTransferApi peerApi = get(peer);
    XmppFileTransfer incoming = new XmppFileTransfer(peerApi, account.getUserAtDomain(), file.getName(), file.length(), true);
    incoming.source = file;
    incoming.other = outgoing;
    outgoing.other = incoming;
    peerApi.fire(h -> h.onNewFileTransfer(incoming));
    return outgoing;
  }
}
