// Stand-in for the SIP/XMPP SDK: a SIP account of a phone. enable() registers its address of record
// (user@domain) on the in-process SIP network, disable() unregisters it and ends its calls. The
// registration outcome comes from what it was given: a well-formed user@domain on a live phone
// registers, anything else fails. Handlers hear registration and call events on the callback thread.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SipAccount {
  public enum RegistrationState { Unregistered, Registering, Registered, Unregistering, Failed }

  private final SipPhone phone;
  private final String userAtDomain;
  private final String password;
  private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
  private final List<SipCall> calls = new CopyOnWriteArrayList<>();
  private volatile RegistrationState state = RegistrationState.Unregistered;

  public SipAccount(SipPhone phone, String userAtDomain, String password) {
    this.phone = phone;
    this.userAtDomain = SipNetwork.aor(userAtDomain);
    this.password = password;
  }

  public SipPhone getPhone() { return phone; }

  public String getUserAtDomain() { return userAtDomain; }

  public RegistrationState getRegistrationState() { return state; }

  public void addHandler(SipAccountHandler handler) {
    if (!handlers.contains(handler)) handlers.add(handler);
  }

  public void removeHandler(SipAccountHandler handler) { handlers.remove(handler); }

  /** Calls of this account that have not ended. */
  public List<SipCall> getCalls() { return new ArrayList<>(calls); }

  public void enable() {
    SipNetwork.INSTANCE.post(() -> {
      if (state == RegistrationState.Registered) return;
      setState(RegistrationState.Registering);
      if (phone.isShutdown() || !SipNetwork.isWellFormed(userAtDomain)) {
        setState(RegistrationState.Failed);
        return;
      }
      SipNetwork.INSTANCE.register(this);
      setState(RegistrationState.Registered);
    });
  }

  public void disable() {
    SipNetwork.INSTANCE.post(this::unregisterNow);
  }

  void unregisterNow() {
    if (state != RegistrationState.Registered) {
      if (state != RegistrationState.Unregistered) setState(RegistrationState.Unregistered);
      return;
    }
    setState(RegistrationState.Unregistering);
    SipNetwork.INSTANCE.unregister(this);
    for (SipCall call : calls) call.endNow();
    setState(RegistrationState.Unregistered);
  }

  private void setState(RegistrationState newState) {
    state = newState;
    fire(h -> h.onRegistrationStateChanged(this, newState));
  }

  void callStarted(SipCall call) {
    calls.add(call);
    fire(h -> h.onIncomingCall(this, call));
  }

  void callEnded(SipCall call) {
    calls.remove(call);
    fire(h -> h.onCallEnded(this, call));
  }

  private void fire(Consumer<SipAccountHandler> event) {
    for (SipAccountHandler handler : handlers) {
      try {
        event.accept(handler);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public String toString() { return "SipAccount(" + userAtDomain + ")"; }
}
