package com.lanvino.common.permission

import android.Manifest
import android.content.Context

/**
 * The app's runtime permissions, checked at each read (the user may change them at any time).
 */
class PermissionChecker(private val context: Context) {

    val readContacts: Boolean
        get() = PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)
}
