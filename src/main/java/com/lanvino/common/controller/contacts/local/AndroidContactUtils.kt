/*
 * Looks up a device contact by given name through the Android contacts provider, after a
 * READ_CONTACTS permission check, and decides from two settings flags whether native contacts are
 * fully on.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.provider.ContactsContract
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log

object AndroidContactUtils {
    private const val TAG = "AndroidContactUtils"

    /**
     * Returns the contact ID of the first data row whose given name exactly equals firstName, or
     * null when permission is missing, the query gives no cursor or no row matches.
     */
    fun findContactByFirstName(context: Context, firstName: String): String? {
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission not granted.")
            return null
        }
        val contentResolver = context.contentResolver
        val uri = ContactsContract.Data.CONTENT_URI

        contentResolver.query(
            uri,
            arrayOf(ContactsContract.Contacts.Photo.CONTACT_ID),
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " = ?",
            arrayOf(firstName),
            null
        )
            ?.use { cursor -> return if (cursor == null || !cursor.moveToFirst()) {
                    null
                } else {
                    cursor.getString(0)
                }
            }

        return null
    }

    /**
     * True only when both settings are true; && skips reading NativeContactsEnabled when
     * FeatureNativeContacts is false.
     */
    fun isFullEnabled(settings: ISettingsReader<ESetting>) =
        settings.getBool(ESetting.FeatureNativeContacts) &&
        settings.getBool(ESetting.NativeContactsEnabled)
}
