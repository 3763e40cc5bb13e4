// Stand-in for the SIP/XMPP SDK: an XMPP account on the in-process network (XmppNetwork).
// enable() signs it in, so messages addressed to its bare JID reach it; disable() signs it out.
package com.counterpath.sdk;

import java.util.ArrayList;
import java.util.List;

public class XmppAccount {
  private final String userAtDomain;
  private final List<String> roster = new ArrayList<>();
  private volatile boolean enabled;

  public XmppAccount(SipPhone phone, String userAtDomain) {
    this.userAtDomain = XmppNetwork.bare(userAtDomain);
    XmppNetwork.INSTANCE.known(this);
  }

  public String getUserAtDomain() { return userAtDomain; }

  public boolean isEnabled() { return enabled; }

  public void enable() {
    enabled = true;
    XmppNetwork.INSTANCE.known(this);
    XmppNetwork.INSTANCE.flush(this);
  }

  public void disable() { enabled = false; }

  public synchronized List<String> getRoster() { return new ArrayList<>(roster); }

  public synchronized void addRosterItem(String bareJid) {
    String jid = XmppNetwork.bare(bareJid);
    if (!roster.contains(jid)) roster.add(jid);
  }
}
