/*
 * Plain holders for what a file-share message row shows: sender, thumbnail or file image,
 * progress, an action button and an error line, most with a visibility flag. Actions receive a
 * Context from the view at click time, except the error action, which takes none.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import androidx.annotation.DrawableRes
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.ui.Avatar

/** What the file-share rows (IMViewHolder.CpFileShare*ViewHolder) show. */
class SenderDescriptor(val isVisible: Boolean, val avatar: Avatar, val name: CharSequence)

class ThumbnailImageDescriptor(val imageFileInfo: FileInfo?)

class CpFileShareThumbnailVm(
    val senderDescriptor: SenderDescriptor,
    val isOutgoing: Boolean,
    val imageDescriptor: ThumbnailImageDescriptor,
    private val openAction: (Context) -> Unit
) {
    /**
     * The Context comes from the caller at click time, so the model keeps no view context.
     */
    fun open(context: Context) = openAction(context)
}

class FileImageDescriptor(val localUriForImage: FileInfo?, @DrawableRes val drawableRes: Int)

class ProgressDescriptor(val isVisible: Boolean, val isIndeterminate: Boolean, val progressPercent: Int)

class ButtonDescriptor(
    val isVisible: Boolean,
    val text: CharSequence,
    val action: (Context) -> Unit,
    val isVisibleAfterClick: Boolean
)

/**
 * Unlike the button action, this needs no Context.
 */
class ErrorDescriptor(val isVisible: Boolean, val text: CharSequence, val action: () -> Unit)

class CpFileShareMessageVm(
    val senderDescriptor: SenderDescriptor,
    val imageDescriptor: FileImageDescriptor,
    val title: CharSequence,
    val description: CharSequence,
    val progressDescriptor: ProgressDescriptor,
    val buttonDescriptor: ButtonDescriptor,
    val errorDescriptor: ErrorDescriptor
)
