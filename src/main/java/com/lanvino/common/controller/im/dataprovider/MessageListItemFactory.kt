/*
 * Turns a stored one-on-one or chat room message into a list item: plain messages pass through
 * unchanged, and file-share messages get a sender and a view model. The sender follows from the
 * message direction and, for incoming one-on-one messages, from the peer's buddy entry. fileShare
 * then picks an image thumbnail or a file card whose description, progress, button and error
 * follow from the upload status, a local copy and the download tracker. fileDownloads is called
 * for each card, and fileUploads is called only when a cancel or retry action runs.
 */
package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUploads
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uireusable.datatypes.ButtonDescriptor
import com.lanvino.common.uireusable.datatypes.CpFileShareMessageVm
import com.lanvino.common.uireusable.datatypes.CpFileShareThumbnailVm
import com.lanvino.common.uireusable.datatypes.ErrorDescriptor
import com.lanvino.common.uireusable.datatypes.FileImageDescriptor
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.uireusable.datatypes.OpenFileAction
import com.lanvino.common.uireusable.datatypes.ProgressDescriptor
import com.lanvino.common.uireusable.datatypes.SenderDescriptor
import com.lanvino.common.uireusable.datatypes.ThumbnailImageDescriptor
import syvinor.itsAnImage
import torvilia.getExtension

/** Makes the list item of a stored message; file-share messages get their view models. */
internal class MessageListItemFactory(
    private val context: Context,
    private val fileDownloads: () -> FileDownloads,
    private val fileUploads: () -> FileUploads
) {
    fun create(message: InstantMessageData, conversation: ImConversationData?): MessageListItemData {
        val base = MessageListItemData(message)
        if (!base.isFileShare) return base
        // Only incoming messages of a known conversation look up the buddy, from the
        // conversation's remoteKey turned into a participant key.
        val buddy = conversation?.takeIf { base.isIncoming }?.let { BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(it.remoteKey) }
            ?.let { BriaGraph.xmppBuddies.getBuddy(it) }
        val sender = when {
            base.isOutgoing -> self()
            // Without a buddy entry the sender has no avatar and shows the jid cut to its user
            // part; a null jid gives an empty name.
            buddy != null -> SenderDescriptor(true, Avatar.of(buddy), buddy.formattedNames.nameForDisplay)
            else -> SenderDescriptor(true, Avatar.None, ImpsUtils.removeDomainFromAddress(base.jid ?: ""))
        }
        return fileShare(base, ConversationMessage.OneOnOne(message), sender)
    }

    fun create(message: Message, room: ChatRoom?): MessageListItemData {
        val base = MessageListItemData(message)
        if (!base.isFileShare) return base
        // Without senderName, the name is the jid's part after '/', or the whole jid when it has
        // no '/'.
        val sender = if (base.isIncoming) SenderDescriptor(true, Avatar.None, message.senderName ?: message.jid.substringAfter('/')) else self()
        return fileShare(base, ConversationMessage.ChatRoom(message), sender)
    }

    private fun fileShare(base: MessageListItemData, message: ConversationMessage, sender: SenderDescriptor): MessageListItemData {
        // A local copy counts only if it is a content URI or a path that still exists, so a
        // deleted download falls back to a download card.
        val local = base.fileInfo?.takeIf { it !is FileInfo.FilePath || it.file.exists() }
        val name = base.fileName?.toString() ?: ""
        // Whether a file is an image is decided from its name's extension alone.
        val isImage = itsAnImage(getExtension(name))
        val status = base.status
        // A thumbnail needs a local image whose upload is neither running nor failed; an image
        // still being uploaded shows the card with Cancel instead.
        if (local != null && isImage && status != MessageStatus.UPLOAD_IN_PROGRESS && status != MessageStatus.UPLOAD_FAILED) {
            return MessageListItemData.CpFileShareThumbnail(base.message, base.roomMessage,
                CpFileShareThumbnailVm(sender, base.isOutgoing, ThumbnailImageDescriptor(local), OpenFileAction(local)))
        }
        val id = message.id
        val downloads = fileDownloads()
        val info = downloads.getInfo(id)
        val progress = base.fileTransferProgress
        // The progress bar is indeterminate while running with no progress yet (progress <= 0); a
        // local file is passed as the icon only for images, and the last ButtonDescriptor flag is
        // true only for the Open label.
        fun vm(description: CharSequence, running: Boolean, button: Int?, action: (Context) -> Unit = {}, error: String? = null, retry: () -> Unit = {}) =
            CpFileShareMessageVm(sender, FileImageDescriptor(local.takeIf { isImage }, if (isImage) R.drawable.ic_image_dark else R.drawable.ic_notif_file),
                name, description, ProgressDescriptor(running, running && progress <= 0, if (running) progress else 0),
                ButtonDescriptor(button != null, button?.let { context.getString(it) } ?: "", action, button == R.string.tImFileShareOpen),
                ErrorDescriptor(error != null, error ?: "", retry))
        // Order matters: upload status wins over a local copy, which wins over the download
        // tracker, so a downloaded file shows Open even if a failed Info is still listed.
        val vm = when {
            status == MessageStatus.UPLOAD_IN_PROGRESS ->
                vm(context.getString(R.string.tImFileShareUploading), true, R.string.tCancel, { fileUploads().cancel(id) })
            status == MessageStatus.UPLOAD_FAILED ->
                vm(base.fileSize, false, null, error = context.getString(R.string.tImFileShareUploadFailed)) { fileUploads().retry(id) }
            local != null -> vm(base.fileSize, false, R.string.tImFileShareOpen, OpenFileAction(local))
            // Retry calls download again, which replaces the failed Info with a new one.
            info?.failed == true ->
                vm(base.fileSize, false, null, error = context.getString(R.string.tImFileShareDownloadFailed1, info.failReason)) { downloads.download(message) }
            // Cancel goes by the Info's id, not the message id.
            info != null -> vm(context.getString(R.string.tImFileShareDownloading), true, R.string.tCancel, { downloads.cancel(info.id) })
            else -> vm(base.fileSize, false, R.string.tImFileShareDownload, { downloads.download(message) })
        }
        return MessageListItemData.CpFileShareMessage(base.message, base.roomMessage, vm)
    }

    /**
     * The local user is shown with the "me" string and no avatar; the first flag is false only
     * here.
     */
    private fun self() = SenderDescriptor(false, Avatar.None, context.getString(R.string.tImFileShareMe))
}
