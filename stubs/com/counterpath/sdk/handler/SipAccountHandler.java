// Stand-in for the SIP/XMPP SDK: the callbacks of a SipAccount, called on the SIP network's
// callback thread (SipNetwork).
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipCall;

public interface SipAccountHandler {
  default void onRegistrationStateChanged(SipAccount account, SipAccount.RegistrationState state) {}

  /** A call to this account starts ringing. */
  default void onIncomingCall(SipAccount account, SipCall call) {}

  /** A call of this account ended; call.wasAnswered() tells whether it was ever connected. */
  default void onCallEnded(SipAccount account, SipCall call) {}
}
