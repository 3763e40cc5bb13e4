/*
 * Builds chat buddies on demand from live account state. XmppBuddies walks each XMPP account that
 * has an SDK account and turns every roster JID, and the account's own user@domain, into an
 * XmppBuddy by fetching that JID's vCard and presence at that moment. Buddies looks one up by
 * buddy key, and SipBuddies wraps ContactsDB softphone rows. Nothing is cached, so each property
 * read queries the accounts, rosters, vCards or database again.
 */
package com.lanvino.common.controller.contacts.buddy

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiVCard
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType

/** All buddies the user can chat with, by buddy key. */
class Buddies(private val xmppBuddies: XmppBuddies) {
    /**
     * Linear search over a freshly built list, so each call fetches the vCard and presence of
     * every roster entry of every account. Returns null when no key matches; with duplicate keys,
     * the first in account-then-roster order wins.
     */
    fun getBuddyByNewKey(key: String): Buddy? = xmppBuddies.allBuddies.find { it.buddyKey == key }
}

/** The contacts with a softphone in ContactsDB. */
class SipBuddies(private val contactsDB: ContactsDB) {
    /**
     * One SipBuddy per softphone row, in rowid order, so a contact with two softphones gives two
     * buddies.
     */
    val allBuddies get() = contactsDB.allSoftphones.map { SipBuddy(it.contactId, it.softphone) }

    fun getSipBuddyByContactId(contactId: String) = allBuddies.find { it.contactId == contactId }
}

/** The rosters of the registered XMPP accounts, read at each call. */
class XmppBuddies(private val accounts: IAccounts) {
    /**
     * The list is in account order, then roster order.
     */
    val allBuddies get() = xmppAccounts().flatMap { (account, sdk) -> sdk.roster.map { createBuddy(account, sdk, it) } }

    /** The user itself, once per XMPP account. */
    val selfInfos get() = xmppAccounts().map { (account, sdk) -> createBuddy(account, sdk, sdk.userAtDomain) }

    /** The key's account is the account identifier or its user@domain. */
    fun getBuddy(key: XmppChatParticipantKey) = allBuddies.find {
        key.accountIdentifier in listOf(it.accountIdentifier, it.accountUserAtDomain) && it.jid.equals(key.jid.rawValue, true)
    }

    /**
     * Accounts whose sdkXmppAccount is null are dropped here, so they contribute no buddies and no
     * self info.
     */
    private fun xmppAccounts() = accounts.getAccounts(AccountsFilter.XMPP).mapNotNull { a -> a.sdkXmppAccount?.let { a to it } }

    private fun createBuddy(account: Account, sdk: XmppAccount, jid: String): XmppBuddy {
        val api = XmppApiVCard.get(sdk)
        // The vCard may be null; every use below goes through ?. and falls back.
        val card = api.fetchVCard(jid)
        val presence = api.fetchPresence(jid)
        return XmppBuddy(account.identifier, sdk.userAtDomain, jid, BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, sdk.userAtDomain, jid),
            FormattedNames(card?.formattedName?.ifEmpty { null } ?: jid.substringBefore('@')),
            VCard(card?.phoneNumbers.orEmpty().map { n -> VCardPhoneNumber(n.number, n.types.map { VCardPhoneNumber.Type.fromVCardType(it) }) }, card?.softphone),
            Presence(EPresenceStatus.entries.find { it.name.equals(presence, true) }),
            null)
    }
}
