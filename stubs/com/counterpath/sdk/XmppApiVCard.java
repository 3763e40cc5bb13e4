// Stand-in for the SIP/XMPP SDK: the XMPP vCard and presence service, in process.
// An account publishes its own vCard and presence; any account fetches them by bare JID,
// as a server would hand out what the peer published. One "network" per JVM.
package com.counterpath.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XmppApiVCard {

  /** A published vCard: formatted name, phone numbers and the softphone (SIP) address. */
  public static class VCard {
    private final String formattedName;
    private final List<PhoneNumber> phoneNumbers;
    private final String softphone;

    public VCard(String formattedName, List<PhoneNumber> phoneNumbers, String softphone) {
      this.formattedName = formattedName;
      this.phoneNumbers = Collections.unmodifiableList(new ArrayList<>(phoneNumbers));
      this.softphone = softphone;
    }

    public String getFormattedName() { return formattedName; }
    public List<PhoneNumber> getPhoneNumbers() { return phoneNumbers; }
    public String getSoftphone() { return softphone; }
  }

  /** A vCard TEL entry: the number and its types ("cell", "work", "home", ...). */
  public static class PhoneNumber {
    private final String number;
    private final List<String> types;

    public PhoneNumber(String number, List<String> types) {
      this.number = number;
      this.types = Collections.unmodifiableList(new ArrayList<>(types));
    }

    public String getNumber() { return number; }
    public List<String> getTypes() { return types; }
  }

  private static final Map<String, VCard> vCards = new ConcurrentHashMap<>();
  private static final Map<String, String> presences = new ConcurrentHashMap<>();

  private final XmppAccount account;

  private XmppApiVCard(XmppAccount account) {
    this.account = account;
  }

  public static XmppApiVCard get(XmppAccount account) {
    return new XmppApiVCard(account);
  }

  public void publishVCard(VCard vCard) {
    vCards.put(account.getUserAtDomain(), vCard);
  }

  /** The vCard the peer published, or null. */
  public VCard fetchVCard(String bareJid) {
    return vCards.get(XmppNetwork.bare(bareJid));
  }

  /** "available", "away" or "busy" while signed in; null goes back to plain "available". */
  public void publishPresence(String status) {
    if (status == null) {
      presences.remove(account.getUserAtDomain());
    } else {
      presences.put(account.getUserAtDomain(), status);
    }
  }

  /**
   * The peer's presence: "offline" unless it is signed in, then what it published, "available" by default.
   */
  public String fetchPresence(String bareJid) {
    XmppAccount peer = XmppNetwork.INSTANCE.find(bareJid);
    if (peer == null || !peer.isEnabled()) {
      return "offline";
    }
    String published = presences.get(peer.getUserAtDomain());
    return published != null ? published : "available";
  }
}
