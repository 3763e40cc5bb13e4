/*
 * Checks Android runtime permission grants through ContextCompat, and PermissionChecker exposes
 * the contacts permission as a property backed by it.
 */
package com.lanvino.common.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHandler {
    fun checkPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/** The app's runtime permissions, checked at each read. */
class PermissionChecker(private val context: Context) {
    /**
     * Reads the grant each time, so a permission revoked in system settings shows at the next
     * read.
     */
    val readContacts get() = PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)
}
