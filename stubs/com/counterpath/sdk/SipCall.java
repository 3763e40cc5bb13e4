// Stand-in for the SIP/XMPP SDK: one call between a far party and a local SipAccount. The far party
// starts it with SipNetwork.callFromFarParty; either side ends it with end() (the far party hanging up,
// or the local side rejecting or hanging up); the local side may answer() it while it rings.
package com.counterpath.sdk;

public class SipCall {
  public enum State { Ringing, Connected, Ended }

  private final int handle;
  private final String remoteAddress;
  private final SipAccount account;
  private volatile State state = State.Ringing;
  private volatile boolean answered;

  SipCall(int handle, String remoteAddress, SipAccount account) {
    this.handle = handle;
    this.remoteAddress = remoteAddress;
    this.account = account;
  }

  public int handle() { return handle; }

  /** The far party's address, as it gave it. */
  public String getRemoteAddress() { return remoteAddress; }

  /** The local account called, or null when nobody was registered at the address called. */
  public SipAccount getAccount() { return account; }

  public boolean isIncoming() { return true; }

  public State getState() { return state; }

  public boolean wasAnswered() { return answered; }

  public void answer() {
    SipNetwork.INSTANCE.post(() -> {
      if (state == State.Ringing) {
        answered = true;
        state = State.Connected;
      }
    });
  }

  public void end() {
    SipNetwork.INSTANCE.post(this::endNow);
  }

  void endNow() {
    if (state == State.Ended) return;
    state = State.Ended;
    if (account != null) account.callEnded(this);
  }

  @Override
  public String toString() { return "SipCall(" + handle + ", " + remoteAddress + ", " + state + ")"; }
}
