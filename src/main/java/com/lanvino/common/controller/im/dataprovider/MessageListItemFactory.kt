package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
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

/**
 * Makes the list item of a stored message; file-share messages get their view models (sender,
 * image, progress, the Download / Open / Cancel button and the retry error).
 */
internal class MessageListItemFactory(
    private val context: Context,
    private val fileDownloads: () -> FileDownloads,
    private val fileUploads: () -> FileUploads
) {

    fun create(message: InstantMessageData, conversation: ImConversationData?): MessageListItemData {
        val base = MessageListItemData(message)
        if (!base.isFileShare) return base
        val sender = if (base.isIncoming) senderOfOneOnOne(base, conversation) else self()
        return fileShare(base, ConversationMessage.OneOnOne(message), sender)
    }

    fun create(message: Message, room: ChatRoom?): MessageListItemData {
        val base = MessageListItemData(message)
        if (!base.isFileShare) return base
        val sender = if (base.isIncoming) {
            SenderDescriptor(true, Avatar.None, message.senderName ?: message.jid.substringAfter('/'))
        } else {
            self()
        }
        return fileShare(base, ConversationMessage.ChatRoom(message), sender)
    }

    private fun fileShare(base: MessageListItemData, message: ConversationMessage, sender: SenderDescriptor): MessageListItemData {
        val local = base.fileInfo?.takeIf { it !is FileInfo.FilePath || it.file.exists() }
        val name = base.fileName?.toString() ?: ""
        val isImage = itsAnImage(getExtension(name))
        val uploading = base.status == MessageStatus.UPLOAD_IN_PROGRESS
        val uploadFailed = base.status == MessageStatus.UPLOAD_FAILED

        if (local != null && isImage && !uploading && !uploadFailed) {
            return MessageListItemData.CpFileShareThumbnail(
                base.message, base.roomMessage,
                CpFileShareThumbnailVm(sender, base.isOutgoing, ThumbnailImageDescriptor(local), OpenFileAction(local))
            )
        }

        val image = FileImageDescriptor(if (isImage) local else null, if (isImage) R.drawable.ic_image_dark else R.drawable.ic_notif_file)
        val noProgress = ProgressDescriptor(false, false, 0)
        val noButton = ButtonDescriptor(false, "", {}, false)
        val noError = ErrorDescriptor(false, "", {})
        val id = message.id

        val vm = when {
            uploading -> CpFileShareMessageVm(
                sender, image, name, context.getString(R.string.tImFileShareUploading),
                ProgressDescriptor(true, base.fileTransferProgress <= 0, base.fileTransferProgress),
                ButtonDescriptor(true, context.getString(R.string.tImFileShareCancel), { fileUploads().cancel(id) }, false),
                noError
            )
            uploadFailed -> CpFileShareMessageVm(
                sender, image, name, base.fileSize, noProgress, noButton,
                ErrorDescriptor(true, context.getString(R.string.tImFileShareUploadFailed)) { fileUploads().retry(id) }
            )
            local != null -> CpFileShareMessageVm(
                sender, image, name, base.fileSize, noProgress,
                ButtonDescriptor(true, context.getString(R.string.tImFileShareOpen), OpenFileAction(local), true),
                noError
            )
            else -> downloadVm(base, message, sender, image, name, id)
        }
        return MessageListItemData.CpFileShareMessage(base.message, base.roomMessage, vm)
    }

    private fun downloadVm(
        base: MessageListItemData,
        message: ConversationMessage,
        sender: SenderDescriptor,
        image: FileImageDescriptor,
        name: String,
        id: ConversationMessageId
    ): CpFileShareMessageVm {
        val downloads = fileDownloads()
        val info = downloads.getInfo(id)
        val noProgress = ProgressDescriptor(false, false, 0)
        val noError = ErrorDescriptor(false, "", {})
        return when {
            info != null && info.failed -> CpFileShareMessageVm(
                sender, image, name, base.fileSize, noProgress,
                ButtonDescriptor(false, "", {}, false),
                ErrorDescriptor(true, context.getString(R.string.tImFileShareDownloadFailed1, info.failReason ?: "")) {
                    downloads.download(message)
                }
            )
            info != null -> CpFileShareMessageVm(
                sender, image, name, context.getString(R.string.tImFileShareDownloading),
                ProgressDescriptor(true, base.fileTransferProgress <= 0, base.fileTransferProgress),
                ButtonDescriptor(true, context.getString(R.string.tImFileShareCancel), { downloads.cancel(info.id) }, false),
                noError
            )
            else -> CpFileShareMessageVm(
                sender, image, name, base.fileSize, noProgress,
                ButtonDescriptor(true, context.getString(R.string.tImFileShareDownload), { downloads.download(message) }, false),
                noError
            )
        }
    }

    private fun self() = SenderDescriptor(false, Avatar.None, context.getString(R.string.tImFileShareMe))

    private fun senderOfOneOnOne(item: MessageListItemData, conversation: ImConversationData?): SenderDescriptor {
        val fallback = ImpsUtils.removeDomainFromAddress(item.jid ?: "")
        val key = conversation?.let { BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(it.remoteKey) }
            ?: return SenderDescriptor(true, Avatar.None, fallback)
        val buddy = try {
            BriaGraph.xmppBuddies.getBuddy(key)
        } catch (e: RuntimeException) {
            null
        } ?: return SenderDescriptor(true, Avatar.None, fallback)
        return SenderDescriptor(true, Avatar.of(buddy), buddy.formattedNames.nameForDisplay)
    }
}
