// Stand-in for the SIP/XMPP SDK: the remote sync (message archive) service of one XMPP account.
// It answers from what XmppNetwork archived when it routed messages to and from this account.
// Simplification: fetches are answered synchronously instead of through a handler.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Remotesync;

import java.util.ArrayList;
import java.util.List;

public class RemoteSyncApi {
  private final XmppAccount account;

  private RemoteSyncApi(XmppAccount account) {
    this.account = account;
  }

  public static RemoteSyncApi get(XmppAccount account) {
    return new RemoteSyncApi(account);
  }

  /** True while the account is signed in, so the sync server can be reached. */
  public boolean isConnected() {
    return account.isEnabled();
  }

  /** The number of archived items exchanged with the peer. */
  public int getConversationItemCount(String peerBareJid) {
    return conversation(peerBareJid).size();
  }

  /**
   * One page of the history with the peer, oldest first: offset counts back from the newest item,
   * so offset 0 and count 20 give the 20 newest items. Empty when the account is signed out.
   */
  public List<Remotesync.RemoteSyncItem> fetchConversation(String peerBareJid, int offset, int count) {
    if (!isConnected()) return new ArrayList<>();
    List<Remotesync.RemoteSyncItem> all = conversation(peerBareJid);
    int end = Math.max(0, all.size() - offset);
    int start = Math.max(0, end - count);
    return new ArrayList<>(all.subList(start, end));
  }

  private List<Remotesync.RemoteSyncItem> conversation(String peerBareJid) {
    String peer = XmppNetwork.bare(peerBareJid);
    List<Remotesync.RemoteSyncItem> result = new ArrayList<>();
    for (Remotesync.RemoteSyncItem item : XmppNetwork.INSTANCE.archiveOf(account.getUserAtDomain())) {
      if (peer.equals(item.getFrom()) || peer.equals(item.getTo())) result.add(item);
    }
    return result;
  }
}
