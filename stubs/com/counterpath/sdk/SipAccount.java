// Stand-in for the SIP/XMPP SDK: a SIP account of a phone. enable() registers its user@domain on the SipNetwork (a malformed
// one or a shut-down phone fails), disable() unregisters it and ends its calls. Handlers hear of it on the network's thread.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SipAccount {
  public enum RegistrationState { Unregistered, Registering, Registered, Unregistering, Failed }

  private final SipPhone phone;
  private final String userAtDomain;
  private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
  final List<SipCall> calls = new CopyOnWriteArrayList<>();
  private RegistrationState state;

  public SipAccount(SipPhone phone, String userAtDomain, String password) {
    this.phone = phone;
    this.userAtDomain = userAtDomain;
  }

  public void addHandler(SipAccountHandler handler) {
    if (!handlers.contains(handler)) handlers.add(handler);
  }

  public void enable() {
    SipNetwork.INSTANCE.post(() -> {
      setState(RegistrationState.Registering);
      if (phone.isShutdown() || !userAtDomain.matches("[^@\\s]+@[^@\\s]+")) {
        setState(RegistrationState.Failed);
        return;
      }
      SipNetwork.INSTANCE.registered.put(userAtDomain, this);
      setState(RegistrationState.Registered);
    });
  }

  public void disable() {
    SipNetwork.INSTANCE.post(() -> {
      if (state == RegistrationState.Registered) {
        setState(RegistrationState.Unregistering);
        SipNetwork.INSTANCE.registered.remove(userAtDomain, this);
        for (SipCall call : calls) call.endNow();
      }
      setState(RegistrationState.Unregistered);
    });
  }

  private void setState(RegistrationState s) {
    state = s;
    fire(h -> h.onRegistrationStateChanged(this, s));
  }

  void callEnded(SipCall call) {
    calls.remove(call);
    fire(h -> h.onCallEnded(this, call));
  }

  private void fire(Consumer<SipAccountHandler> event) {
    for (SipAccountHandler h : handlers) {
      try {
        event.accept(h);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }
}
