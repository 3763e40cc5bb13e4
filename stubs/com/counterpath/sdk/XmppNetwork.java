// Stand-in for the SIP/XMPP SDK: the XMPP server side, in process. One network per JVM.
// It knows every XmppAccount created, routes stanzas between the signed-in ones on one
// dispatcher thread (the SDK's callback thread), keeps stanzas for accounts that are signed out
// or have no handler yet (offline storage), and archives every routed message per account for
// remote sync (RemoteSyncApi).
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Remotesync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class XmppNetwork {
  public static final XmppNetwork INSTANCE = new XmppNetwork();

  /** Round trip to the server: an acknowledgement or receipt comes back this much later. */
  static final long ROUND_TRIP_MS = 50;

  private final Map<String, XmppAccount> known = new ConcurrentHashMap<>();
  private final Map<String, List<Runnable>> pending = new ConcurrentHashMap<>();
  private final Map<String, List<Remotesync.RemoteSyncItem>> archive = new ConcurrentHashMap<>();
  private final ScheduledExecutorService dispatcher = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "xmpp-stand-in");
    t.setDaemon(true);
    return t;
  });

  private XmppNetwork() {}

  /**
   * Forgets every account, every stanza kept for later and the archive (for tests that start the
   * app anew in the same JVM).
   */
  public void reset() {
    known.clear();
    pending.clear();
    archive.clear();
    XmppApiChat.resetAll();
    XmppApiMultiUserChat.resetAll();
    XmppFileTransferApi.resetAll();
  }

  static String bare(String jid) {
    if (jid == null) return "";
    int slash = jid.indexOf('/');
    String s = slash >= 0 ? jid.substring(0, slash) : jid;
    if (s.startsWith("xmpp:")) s = s.substring(5);
    return s.trim().toLowerCase(Locale.ROOT);
  }

  void known(XmppAccount account) {
    known.put(account.getUserAtDomain(), account);
  }

  /** The account with that bare JID (signed in or not), or null when no such account exists. */
  XmppAccount find(String bareJid) {
    return known.get(bare(bareJid));
  }

  void signIn(XmppAccount account) {
    known.put(account.getUserAtDomain(), account);
    flush(account);
  }

  void signOut(XmppAccount account) {
  }

  /** Runs on the dispatcher thread. */
  void post(Runnable r) {
    dispatcher.execute(guard(r));
  }

  void postDelayed(Runnable r, long ms) {
    dispatcher.schedule(guard(r), ms, TimeUnit.MILLISECONDS);
  }

  private static Runnable guard(Runnable r) {
    return () -> {
      try {
        r.run();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    };
  }

  /** Hands a stanza to the account now if it can take it, otherwise keeps it until it can. */
  void deliverTo(XmppAccount account, Runnable delivery) {
    post(() -> {
      if (canReceive(account)) {
        delivery.run();
      } else {
        pending.computeIfAbsent(account.getUserAtDomain(), k -> new CopyOnWriteArrayList<>()).add(delivery);
      }
    });
  }

  boolean canReceive(XmppAccount account) {
    return account.isEnabled() && XmppApiChat.get(account).hasHandlers();
  }

  /** Delivers what was kept for the account, once it is signed in and has a handler. */
  void flush(XmppAccount account) {
    post(() -> {
      if (!canReceive(account)) return;
      List<Runnable> list = pending.remove(account.getUserAtDomain());
      if (list != null) {
        for (Runnable r : list) guard(r).run();
      }
    });
  }

  // ---- archive for remote sync

  void archive(String accountJid, Remotesync.RemoteSyncItem item) {
    archive.computeIfAbsent(bare(accountJid), k -> new CopyOnWriteArrayList<>()).add(item);
  }

  List<Remotesync.RemoteSyncItem> archiveOf(String accountJid) {
    List<Remotesync.RemoteSyncItem> list = archive.get(bare(accountJid));
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  /** The account's archived copy with that stanza id, or null. */
  Remotesync.RemoteSyncItem archivedItem(String accountJid, String stanzaId) {
    for (Remotesync.RemoteSyncItem item : archiveOf(accountJid)) {
      if (item.getStanzaId().equals(stanzaId)) return item;
    }
    return null;
  }

  /** The account's archived copy of the message with that origin id, or null. */
  Remotesync.RemoteSyncItem archivedItemByOrigin(String accountJid, String originId) {
    for (Remotesync.RemoteSyncItem item : archiveOf(accountJid)) {
      if (item.getOriginId().equals(originId)) return item;
    }
    return null;
  }
}
