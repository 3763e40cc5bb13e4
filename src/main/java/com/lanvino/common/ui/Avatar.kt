package com.lanvino.common.ui

import android.graphics.Bitmap
import android.net.Uri
import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/** What a contact's picture is loaded from; None shows the default avatar. */
sealed class Avatar {
    object None : Avatar()
    data class FromUri(val uri: Uri) : Avatar()
    data class FromBitmap(val bitmap: Bitmap) : Avatar()

    companion object {
        fun of(uri: Uri?) = if (uri == null) None else FromUri(uri)
        fun of(buddy: XmppBuddy) = buddy.avatarIcon?.let { FromBitmap(it) } ?: None
    }
}
