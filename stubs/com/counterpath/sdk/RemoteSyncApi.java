// Stand-in for the SIP/XMPP SDK: the remote sync (message archive) service of one XMPP account, answered
// synchronously from what XmppNetwork archived when it routed this account's messages.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem;

import java.util.ArrayList;
import java.util.List;

public class RemoteSyncApi {
  private final XmppAccount account;

  private RemoteSyncApi(XmppAccount account) { this.account = account; }

  public static RemoteSyncApi get(XmppAccount account) { return new RemoteSyncApi(account); }

  /** A page of the history with the peer, oldest first; offset counts back from the newest item. Empty while signed out. */
  public List<RemoteSyncItem> fetchConversation(String peerBareJid, int offset, int count) {
    String peer = XmppNetwork.bare(peerBareJid);
    List<RemoteSyncItem> all = new ArrayList<>();
    for (RemoteSyncItem item : XmppNetwork.INSTANCE.archiveOf(account.getUserAtDomain())) {
      if (account.isEnabled() && (peer.equals(item.getFrom()) || peer.equals(item.getTo()))) all.add(item);
    }
    int end = Math.max(0, all.size() - offset);
    return new ArrayList<>(all.subList(Math.max(0, end - count), end));
  }
}
