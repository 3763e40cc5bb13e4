// Stand-in for the SIP/XMPP SDK: an XMPP account on the in-process network (XmppNetwork).
// enable() signs it in, so messages addressed to its bare JID reach it; disable() signs it out.
package com.counterpath.sdk;

import java.util.ArrayList;
import java.util.List;

public class XmppAccount {
  private final SipPhone phone;
  private final String userAtDomain;
  private final List<String> roster = new ArrayList<>();
  private volatile boolean enabled;

  public XmppAccount(SipPhone phone, String userAtDomain) {
    this.phone = phone;
    this.userAtDomain = XmppNetwork.bare(userAtDomain);
    XmppNetwork.INSTANCE.known(this);
  }

  public SipPhone getPhone() { return phone; }

  public String getUserAtDomain() { return userAtDomain; }

  public boolean isEnabled() { return enabled; }

  public void enable() {
    enabled = true;
    XmppNetwork.INSTANCE.signIn(this);
  }

  public void disable() {
    enabled = false;
    XmppNetwork.INSTANCE.signOut(this);
  }

  public synchronized List<String> getRoster() { return new ArrayList<>(roster); }

  public synchronized void addRosterItem(String bareJid) {
    String jid = XmppNetwork.bare(bareJid);
    if (!roster.contains(jid)) roster.add(jid);
  }

  @Override
  public String toString() { return "XmppAccount(" + userAtDomain + ")"; }
}
