// Stand-in for the SIP/XMPP SDK: the XMPP server side, in process, one per JVM. It routes stanzas between the
// signed-in accounts on one dispatcher thread (the SDK's callback thread), keeps them for accounts signed out or
// without a handler yet (offline storage), and archives every routed message per account (for RemoteSyncApi).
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
import java.util.function.Predicate;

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

  /** Forgets every account, kept stanza, archive and room (for tests that start the app anew in the same JVM). */
  public void reset() {
    known.clear();
    pending.clear();
    archive.clear();
    XmppApiChat.resetAll();
    XmppApiMultiUserChat.resetAll();
    XmppFileTransferApi.resetAll();
  }

  static String bare(String jid) {
    String s = jid == null ? "" : jid.replaceFirst("/.*", "");
    return (s.startsWith("xmpp:") ? s.substring(5) : s).trim().toLowerCase(Locale.ROOT);
  }

  void known(XmppAccount account) { known.put(account.getUserAtDomain(), account); }

  /** The account with that bare JID, signed in or not; null when there is none. */
  XmppAccount find(String bareJid) { return known.get(bare(bareJid)); }

  void post(Runnable r) { dispatcher.execute(guard(r)); }

  void postDelayed(Runnable r, long ms) { dispatcher.schedule(guard(r), ms, TimeUnit.MILLISECONDS); }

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
      if (canReceive(account)) delivery.run();
      else pending.computeIfAbsent(account.getUserAtDomain(), k -> new CopyOnWriteArrayList<>()).add(delivery);
    });
  }

  boolean canReceive(XmppAccount account) { return account.isEnabled() && XmppApiChat.get(account).hasHandlers(); }

  /** Delivers what was kept for the account once it is signed in and has a handler. */
  void flush(XmppAccount account) {
    post(() -> {
      List<Runnable> list = canReceive(account) ? pending.remove(account.getUserAtDomain()) : null;
      if (list != null) list.forEach(r -> guard(r).run());
    });
  }

  void archive(String accountJid, Remotesync.RemoteSyncItem item) {
    archive.computeIfAbsent(bare(accountJid), k -> new CopyOnWriteArrayList<>()).add(item);
  }

  List<Remotesync.RemoteSyncItem> archiveOf(String accountJid) {
    return new ArrayList<>(archive.getOrDefault(bare(accountJid), new ArrayList<>()));
  }

  /** The account's archived item that matches, or null. */
  Remotesync.RemoteSyncItem archived(String accountJid, Predicate<Remotesync.RemoteSyncItem> match) {
    return archiveOf(accountJid).stream().filter(match).findFirst().orElse(null);
  }
}
