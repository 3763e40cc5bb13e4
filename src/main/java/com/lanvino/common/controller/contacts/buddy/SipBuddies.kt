package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.presence.EPresenceStatus
import java.util.concurrent.ConcurrentHashMap

/**
 * The SIP buddies: the contacts with a softphone address in the softphone table. Their presence
 * is what the SIP stack last reported for that address (setPresence); none is unknown.
 */
class SipBuddies(private val contactsDB: ContactsDB) {

    private val presences = ConcurrentHashMap<String, EPresenceStatus>()

    val allBuddies: Collection<SipBuddy>
        get() = contactsDB.allSoftphones.map { createBuddy(it) }

    fun getSipBuddyByContactId(contactId: String): SipBuddy? =
        contactsDB.getSoftphones(contactId).firstOrNull()?.let { createBuddy(it) }

    fun setPresence(softphone: String, status: EPresenceStatus) {
        presences[softphone] = status
    }

    private fun createBuddy(softphone: ContactsDB.Softphone) =
        SipBuddy(softphone.contactId, softphone.softphone, presences[softphone.softphone]?.let { Presence(it) })
}
