// Stand-in for the SIP/XMPP SDK: the phone, the SDK's root object; a shut-down phone registers no SIP account.
package com.counterpath.sdk;

public class SipPhone {
  private volatile boolean shutdown;

  public boolean isShutdown() { return shutdown; }

  public void shutdown() { shutdown = true; }
}
