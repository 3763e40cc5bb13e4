// Stand-in for the SIP/XMPP SDK: the phone, the SDK's root object. Its accounts (SipAccount,
// XmppAccount) live on the in-process networks (SipNetwork, XmppNetwork); shutdown() takes its SIP
// accounts off the network and ends their calls.
package com.counterpath.sdk;

public class SipPhone {
  private volatile boolean shutdown;

  public SipPhone() {}

  public boolean isShutdown() { return shutdown; }

  public void shutdown() {
    shutdown = true;
    SipNetwork.INSTANCE.phoneShutdown(this);
  }
}
