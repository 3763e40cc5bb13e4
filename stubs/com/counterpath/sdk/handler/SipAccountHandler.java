// Stand-in for the SIP/XMPP SDK: the callbacks of a SipAccount, on the SipNetwork's thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipCall;

public interface SipAccountHandler {
  default void onRegistrationStateChanged(SipAccount account, SipAccount.RegistrationState state) {}

  default void onCallEnded(SipAccount account, SipCall call) {}
}
