/*
 * Keeps the host's contacts in a BehaviorProcessor, so each subscriber first gets the latest list
 * and then every new one. start registers a content observer whose callbacks reload on a new
 * thread, then loads once. reload is synchronized, so reloads from the observer, from start and
 * from subscribers run one at a time. Each reload records whether READ_CONTACTS was granted and,
 * without it, publishes an empty list.
 */
package com.lanvino.common.androidcontacts

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.Contacts
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.forEach
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** One contact of the host's contacts provider. */
data class AndroidContact(val contactId: String, val nameForDisplay: CharSequence, val nameForSorting: String, val avatarUri: Uri?)

/** The contacts by id, in nameForSorting order. */
class SortedAndroidContacts(contacts: List<AndroidContact>) {
    /**
     * associateBy yields a LinkedHashMap, so iteration keeps the sorted order. For a repeated
     * contactId, the later contact replaces the value.
     */
    val contactsMap = contacts.sortedBy { it.nameForSorting }.associateBy { it.contactId }
}

/** The host's contacts, read again when the provider changes or READ_CONTACTS has changed since the last read. */
class AndroidContactsRepository(private val context: Context, private val permissionChecker: PermissionChecker) {
    private val processor = BehaviorProcessor.create<SortedAndroidContacts>()
    @Volatile
    private var readWithPermission: Boolean? = null

    /** The current contacts first, then every change. */
    val contactsFlowable: Flowable<SortedAndroidContacts> = Flowable.defer {
        // readWithPermission starts null, so the first subscription reloads even before start.
        // Later subscriptions reload, on the subscriber's thread, only when the grant differs from
        // the one the last read used, such as a grant after an empty read.
        if (readWithPermission != permissionChecker.readContacts) reload()
        processor
    }

    fun start() {
        // The observer's Handler uses the main looper, so onChange runs on the main thread and
        // hands the query to a new thread.
        context.contentResolver.registerContentObserver(Contacts.CONTENT_URI, true, object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = Thread { reload() }.start()
        })
        reload()
    }

    @Synchronized
    private fun reload() {
        val contacts = ArrayList<AndroidContact>()
        readWithPermission = permissionChecker.readContacts
        if (readWithPermission == true) context.contentResolver.query(Contacts.CONTENT_URI,
            arrayOf(Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.SORT_KEY_PRIMARY, Contacts.PHOTO_THUMBNAIL_URI), null, null, null
        )?.use { c ->
            c.forEach {
                // A null display name becomes empty, and a missing sort key falls back to it
                // before lowercasing, so no sort key and "Bob" give "bob".
                val name = c.getString(1).orEmpty()
                contacts.add(AndroidContact(c.getString(0), name, (c.getString(2) ?: name).lowercase(), c.getString(3)?.let(Uri::parse)))
            }
        }
        processor.onNext(SortedAndroidContacts(contacts))
    }
}
