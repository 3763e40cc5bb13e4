package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap
import com.lanvino.common.R
import com.lanvino.common.controller.presence.EPresenceStatus

/** A contact the user can chat with, identified by its buddy key (see BuddyKeyUtils). */
interface Buddy {
    val buddyKey: String
    val formattedNames: FormattedNames
}

/** A roster entry of an XMPP account, with what its vCard and presence tell. */
class XmppBuddy(
    val accountIdentifier: String,
    val accountUserAtDomain: String,
    val jid: String,
    override val buddyKey: String,
    override val formattedNames: FormattedNames,
    val vCard: VCard,
    val presence: Presence,
    val avatarIcon: Bitmap?
) : Buddy

/** An Android contact's softphone (SIP) address; its presence stays unknown, the SIP stack stand-in reports none. */
data class SipBuddy(val contactId: String, val softphone: String, val presence: Presence? = null)

/** A null status means unknown. */
data class Presence(val status: EPresenceStatus?)

data class VCard(val phoneNumbers: List<VCardPhoneNumber>, val softphone: String?)

data class VCardPhoneNumber(val number: String, val phoneTypes: List<Type>) {
    enum class Type(val stringRes: Int) {
        Cell(R.string.tPhoneTypeMobile), Work(R.string.tPhoneTypeWork), Home(R.string.tPhoneTypeHome), Other(R.string.tPhoneTypeOther);

        companion object {
            /** From a vCard TEL type ("cell", "work", "home"); others give Other. */
            fun fromVCardType(type: String) = entries.find { it.name.equals(type, true) } ?: Other
        }
    }
}
