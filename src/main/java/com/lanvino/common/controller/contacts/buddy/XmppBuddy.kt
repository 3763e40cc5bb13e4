package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap

/**
 * A roster entry of an XMPP account, with what its vCard and presence tell.
 */
class XmppBuddy(
    val accountIdentifier: String,
    val accountUserAtDomain: String,
    val jid: String,
    override val buddyKey: String,
    override val formattedNames: FormattedNames,
    val vCard: VCard,
    val presence: Presence,
    val avatarIcon: Bitmap?
) : Buddy()
