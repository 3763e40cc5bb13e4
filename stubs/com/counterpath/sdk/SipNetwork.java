// Stand-in for the SIP/XMPP SDK: the SIP registrar and proxy, in process, one per JVM. It routes a far party's call to the
// account registered at the called address and runs every SDK callback on one daemon thread.
package com.counterpath.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SipNetwork {
  public static final SipNetwork INSTANCE = new SipNetwork();

  final Map<String, SipAccount> registered = new ConcurrentHashMap<>();
  private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "sip-stand-in");
    t.setDaemon(true);
    return t;
  });

  void post(Runnable r) { callbacks.execute(r); }

  /** A far party calls {@code to} (user@domain, "sip:" optional); it rings at the account registered there, if any. */
  public SipCall callFromFarParty(String to) {
    SipCall call = new SipCall();
    post(() -> {
      SipAccount account = registered.get(to.replaceFirst("^sips?:", ""));
      if (account == null) return;
      call.account = account;
      account.calls.add(call);
    });
    return call;
  }
}
