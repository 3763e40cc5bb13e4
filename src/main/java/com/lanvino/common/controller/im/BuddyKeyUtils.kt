package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.xmpp.BareJid

/**
 * A buddy key names a peer as seen from one local account: "Xmpp|alice@example.com|bob@example.com"
 * (account type, the local account's user@domain, the peer's address).
 */
object BuddyKeyUtils {
    private const val SEPARATOR = '|'

    fun getNewBuddyKey(type: EAccountType, local: String, remote: String): String =
        "${type.name}$SEPARATOR$local$SEPARATOR$remote"

    fun getAccountTypeFromNewBuddyKey(key: String): EAccountType? =
        parts(key)?.let { parts -> EAccountType.values().firstOrNull { it.name == parts[0] } }

    /** The local account's user@domain. */
    fun getAccountIdFromNewBuddyKey(key: String): String? = parts(key)?.get(1)

    /** The peer's address. */
    fun getImAdressFromNewBuddyKey(key: String): String? = parts(key)?.get(2)

    fun getXmppChatParticipantKeyFromBuddyKey(key: String): XmppChatParticipantKey? {
        val parts = parts(key) ?: return null
        if (parts[0] != EAccountType.Xmpp.name) return null
        val jid = BareJid.from(parts[2]) ?: return null
        return XmppChatParticipantKey(parts[1], jid)
    }

    private fun parts(key: String): List<String>? {
        val parts = key.split(SEPARATOR, limit = 3)
        return if (parts.size == 3 && parts[2].isNotEmpty()) parts else null
    }
}
