package com.lanvino.common.androidcontacts

/**
 * The Android contacts sorted by nameForSorting; contactsMap keeps that order and is keyed by contact id.
 */
class SortedAndroidContacts(contacts: List<AndroidContact>) {
    val contacts: List<AndroidContact> = contacts.sortedBy { it.nameForSorting }

    val contactsMap: Map<String, AndroidContact> = LinkedHashMap<String, AndroidContact>().apply {
        this@SortedAndroidContacts.contacts.forEach { put(it.contactId, it) }
    }
}
