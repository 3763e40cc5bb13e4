// Stand-in for the SIP/XMPP SDK: a far party's call to a local SipAccount (SipNetwork.callFromFarParty). The local side may
// answer() it while it rings; end() hangs it up from either side.
package com.counterpath.sdk;

public class SipCall {
  SipAccount account;
  private boolean answered, ended;

  SipCall() {}

  public boolean wasAnswered() { return answered; }

  public void answer() { SipNetwork.INSTANCE.post(() -> answered = account != null && !ended); }

  public void end() { SipNetwork.INSTANCE.post(this::endNow); }

  void endNow() {
    if (ended) return;
    ended = true;
    if (account != null) account.callEnded(this);
  }
}
