// Stand-in for the SIP/XMPP SDK: the XMPP vCard and presence service, in process. An account publishes its vCard;
// any account fetches it by bare JID, as a server hands out what the peer published.
package com.counterpath.sdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XmppApiVCard {
  /** A vCard: formatted name, TEL entries and the softphone (SIP) address. */
  public static class VCard {
    public final String formattedName, softphone;
    public final List<PhoneNumber> phoneNumbers;

    public VCard(String formattedName, List<PhoneNumber> phoneNumbers, String softphone) {
      this.formattedName = formattedName;
      this.phoneNumbers = phoneNumbers;
      this.softphone = softphone;
    }
  }

  /** A TEL entry: the number and its types ("cell", "work", ...). */
  public static class PhoneNumber {
    public final String number;
    public final List<String> types;

    public PhoneNumber(String number, List<String> types) {
      this.number = number;
      this.types = types;
    }
  }

  private static final Map<String, VCard> vCards = new ConcurrentHashMap<>();
  private final XmppAccount account;

  private XmppApiVCard(XmppAccount account) { this.account = account; }

  public static XmppApiVCard get(XmppAccount account) { return new XmppApiVCard(account); }

  public void publishVCard(VCard vCard) { vCards.put(account.getUserAtDomain(), vCard); }

  /** The vCard the peer published, or null. */
  public VCard fetchVCard(String bareJid) { return vCards.get(XmppNetwork.bare(bareJid)); }

  /** "available" while the peer is signed in, else "offline". */
  public String fetchPresence(String bareJid) {
    XmppAccount peer = XmppNetwork.INSTANCE.find(bareJid);
    return peer != null && peer.isEnabled() ? "available" : "offline";
  }
}
