package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.local.data.ContactsDB

/**
 * What other modules may do with the app's own contact data.
 */
class ContactsApi(private val contactsDB: ContactsDB) {

    val softphones: List<ContactsDB.Softphone>
        get() = contactsDB.allSoftphones

    /**
     * The number of contacts that have at least one softphone.
     */
    val contactCount: Int
        get() = softphones.map { it.contactId }.distinct().size

    fun addSoftphone(contactId: String, softphone: String): Long = contactsDB.addSoftphone(contactId, softphone)

    fun removeSoftphone(softphone: ContactsDB.Softphone) = contactsDB.removeSoftphone(softphone.id)
}
