package com.lanvino.common.controller.contacts.buddy

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiVCard
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * The buddies of the XMPP accounts, read from each registered account's roster every time they
 * are asked for, so they are never stale.
 */
class XmppBuddies(private val accounts: IAccounts) {

    val allBuddies: Collection<XmppBuddy>
        get() = xmppAccounts().flatMap { (account, sdkAccount) ->
            sdkAccount.roster.map { createBuddy(account, sdkAccount, it) }
        }

    /**
     * One buddy per XMPP account: the user itself.
     */
    val selfInfos: List<XmppBuddy>
        get() = xmppAccounts().map { (account, sdkAccount) -> createBuddy(account, sdkAccount, sdkAccount.userAtDomain) }

    /**
     * The key's account is the account identifier or its user@domain (BuddyKeyUtils builds keys with the latter).
     */
    fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? = allBuddies.find {
        (it.accountIdentifier == key.accountIdentifier || it.accountUserAtDomain == key.accountIdentifier) && it.jid.equals(key.jid.rawValue, ignoreCase = true)
    }

    private fun xmppAccounts(): List<Pair<Account, XmppAccount>> =
        accounts.getAccounts(AccountsFilter.XMPP).mapNotNull { account -> account.sdkXmppAccount?.let { account to it } }

    private fun createBuddy(account: Account, sdkAccount: XmppAccount, bareJid: String): XmppBuddy {
        val api = XmppApiVCard.get(sdkAccount)
        val sdkVCard = api.fetchVCard(bareJid)
        val vCard = VCard(
            sdkVCard?.phoneNumbers.orEmpty().map { number ->
                VCardPhoneNumber(number.number, number.types.map { VCardPhoneNumber.Type.fromVCardType(it) })
            },
            sdkVCard?.softphone
        )
        val name = sdkVCard?.formattedName?.takeIf { it.isNotEmpty() } ?: bareJid.substringBefore('@')
        val status = api.fetchPresence(bareJid)?.let { presence ->
            EPresenceStatus.values().find { it.name.equals(presence, ignoreCase = true) }
        } ?: EPresenceStatus.Offline
        return XmppBuddy(
            accountIdentifier = account.identifier,
            accountUserAtDomain = sdkAccount.userAtDomain,
            jid = bareJid,
            buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, sdkAccount.userAtDomain, bareJid),
            formattedNames = FormattedNames(name),
            vCard = vCard,
            presence = Presence(status),
            avatarIcon = null
        )
    }
}
