package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.local.data.ContactsDB

/** What other modules may read of the app's own contact data. */
class ContactsApi(private val contactsDB: ContactsDB) {
    /** The number of contacts with a softphone. */
    val contactCount get() = contactsDB.allSoftphones.distinctBy { it.contactId }.size
}
