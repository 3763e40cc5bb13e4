package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.xmpp.BareJid

/** A buddy key names a peer as one local account sees it: "Xmpp|alice@example.com|bob@example.com". */
object BuddyKeyUtils {
    fun getNewBuddyKey(type: EAccountType, local: String, remote: String) = "${type.name}|$local|$remote"

    fun getAccountTypeFromNewBuddyKey(key: String) = parts(key)?.let { p -> EAccountType.values().firstOrNull { it.name == p[0] } }

    /** The local account's user@domain. */
    fun getAccountIdFromNewBuddyKey(key: String) = parts(key)?.get(1)

    /** The peer's address. */
    fun getImAdressFromNewBuddyKey(key: String) = parts(key)?.get(2)

    fun getXmppChatParticipantKeyFromBuddyKey(key: String): XmppChatParticipantKey? {
        val p = parts(key)?.takeIf { it[0] == EAccountType.Xmpp.name } ?: return null
        return BareJid.from(p[2])?.let { XmppChatParticipantKey(p[1], it) }
    }

    private fun parts(key: String) = key.split('|', limit = 3).takeIf { it.size == 3 && it[2].isNotEmpty() }
}
