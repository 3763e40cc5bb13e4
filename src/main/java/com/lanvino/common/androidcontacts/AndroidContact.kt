package com.lanvino.common.androidcontacts

import android.net.Uri

/**
 * One contact of the Android contacts provider (ContactsContract.Contacts).
 */
data class AndroidContact(
    val contactId: String,
    val nameForDisplay: CharSequence,
    val nameForSorting: String,
    val avatarUri: Uri?
)
