package com.lanvino.common.controller.im

import com.lanvino.common.xmpp.BareJid

/**
 * A peer as seen from one local XMPP account (its identifier, i.e. its user@domain).
 */
data class XmppChatParticipantKey(val accountIdentifier: String, val jid: BareJid)
