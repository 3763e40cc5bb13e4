package com.lanvino.common.androidcontacts

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.Contacts
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Log
import com.lanvino.common.util.forEach
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

private const val TAG = "AndroidContactsRepository"

/**
 * Reads the contacts of the host's contacts provider through the ContentResolver and keeps them
 * sorted. The list is read again when the provider reports a change, and when the READ_CONTACTS
 * permission has changed since the last read.
 */
class AndroidContactsRepository(
    private val context: Context,
    private val permissionChecker: PermissionChecker
) {
    private val processor = BehaviorProcessor.create<SortedAndroidContacts>()

    @Volatile
    private var readWithPermission: Boolean? = null

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            Thread { reload() }.start()
        }
    }

    /**
     * Emits the current contacts first (reading them on the subscribing thread if needed), then every change.
     */
    val contactsFlowable: Flowable<SortedAndroidContacts> = Flowable.defer {
        if (readWithPermission != permissionChecker.readContacts) reload()
        processor
    }

    /**
     * Reads the contacts and watches the provider for changes.
     */
    fun start() {
        context.contentResolver.registerContentObserver(Contacts.CONTENT_URI, true, observer)
        reload()
    }

    fun stop() {
        context.contentResolver.unregisterContentObserver(observer)
    }

    @Synchronized
    fun reload() {
        val hasPermission = permissionChecker.readContacts
        readWithPermission = hasPermission
        processor.onNext(SortedAndroidContacts(if (hasPermission) readContacts() else emptyList()))
    }

    private fun readContacts(): List<AndroidContact> {
        val contacts = ArrayList<AndroidContact>()
        try {
            context.contentResolver.query(
                Contacts.CONTENT_URI,
                arrayOf(Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY, Contacts.SORT_KEY_PRIMARY, Contacts.PHOTO_THUMBNAIL_URI),
                null,
                null,
                null
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(Contacts._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME_PRIMARY)
                // A provider without these columns gives -1: the name sorts, and there is no photo.
                val sortIndex = cursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY)
                val photoIndex = cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI)
                cursor.forEach {
                    val name = cursor.getString(nameIndex).orEmpty()
                    val sortKey = (if (sortIndex >= 0) cursor.getString(sortIndex) else null) ?: name
                    contacts.add(
                        AndroidContact(
                            contactId = cursor.getString(idIndex),
                            nameForDisplay = name,
                            nameForSorting = sortKey.lowercase(),
                            avatarUri = (if (photoIndex >= 0) cursor.getString(photoIndex) else null)?.let { Uri.parse(it) }
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "Contacts not readable: ${e.message}")
        }
        return contacts
    }
}
