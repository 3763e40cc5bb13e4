// Stand-in for the SIP/XMPP SDK: the SIP registrar and proxy, in process. One network per JVM.
// It keeps the address of record of every registered SipAccount, routes a far party's call to the
// account registered at the called address, and runs every SDK callback on one daemon thread.
package com.counterpath.sdk;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SipNetwork {
  public static final SipNetwork INSTANCE = new SipNetwork();

  private final Map<String, SipAccount> registered = new ConcurrentHashMap<>();
  private final AtomicInteger nextHandle = new AtomicInteger(1);
  private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "sip-stand-in");
    t.setDaemon(true);
    return t;
  });

  private SipNetwork() {}

  /** user@domain of a SIP address, without scheme, display name, brackets or parameters. */
  static String aor(String address) {
    if (address == null) return "";
    String s = address.trim();
    int lt = s.indexOf('<');
    int gt = s.indexOf('>');
    if (lt >= 0 && gt > lt) s = s.substring(lt + 1, gt);
    if (s.startsWith("sip:")) s = s.substring(4);
    else if (s.startsWith("sips:")) s = s.substring(5);
    int semi = s.indexOf(';');
    if (semi >= 0) s = s.substring(0, semi);
    return s.trim().toLowerCase(Locale.ROOT);
  }

  static boolean isWellFormed(String aor) {
    int at = aor.indexOf('@');
    return at > 0 && at == aor.lastIndexOf('@') && at < aor.length() - 1 && !aor.contains(" ");
  }

  void post(Runnable r) {
    callbacks.execute(() -> {
      try {
        r.run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    });
  }

  void register(SipAccount account) {
    registered.put(account.getUserAtDomain(), account);
  }

  void unregister(SipAccount account) {
    registered.remove(account.getUserAtDomain(), account);
  }

  void phoneShutdown(SipPhone phone) {
    post(() -> {
      for (SipAccount account : registered.values()) {
        if (account.getPhone() == phone) account.unregisterNow();
      }
    });
  }

  /** Whether an account is registered at that address now. */
  public boolean isRegistered(String address) {
    return registered.containsKey(aor(address));
  }

  /**
   * A far party at {@code from} calls {@code to}. The account registered there hears onIncomingCall;
   * when nobody is registered there the call is returned already ended, with no account.
   */
  public SipCall callFromFarParty(String from, String to) {
    SipAccount account = registered.get(aor(to));
    SipCall call = new SipCall(nextHandle.getAndIncrement(), from, account);
    if (account == null) {
      call.endNow();
    } else {
      post(() -> {
        if (account.getRegistrationState() == SipAccount.RegistrationState.Registered) account.callStarted(call);
        else call.endNow();
      });
    }
    return call;
  }

  /** Waits until every callback posted so far has run. */
  public void flush() {
    try {
      callbacks.submit(() -> {}).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    }
  }
}
