package com.lanvino.common.uireusable.datatypes

import android.content.Context
import androidx.annotation.DrawableRes
import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.im.filetransfer.CpFileShareLink
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.util.ImHelper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row of the conversation list: a stored message (one-on-one or chat room) as it is shown, or
 * a divider. It is a snapshot of the message when it was made.
 */
open class MessageListItemData protected constructor(
    val message: InstantMessageData?,
    val roomMessage: Message?
) {
    constructor(message: InstantMessageData) : this(message, null)

    constructor(message: Message) : this(null, message)

    open val id: Long = message?.id ?: roomMessage?.id ?: 0L
    open val time: Long = message?.time ?: roomMessage?.time ?: 0L

    val status: Int = message?.status ?: roomMessage?.status ?: 0
    val rawText: String = message?.message ?: roomMessage?.text ?: ""
    /** The peer (one-on-one) or the sender's room JID (chat room). */
    val jid: String? = message?.remoteAddress ?: roomMessage?.jid

    val isIncoming: Boolean = message?.isIncoming ?: (roomMessage?.direction == Message.DIRECTION_INCOMING)
    val isOutgoing: Boolean = message?.let { !it.isIncoming } ?: (roomMessage?.direction == Message.DIRECTION_OUTGOING)
    /** Local info text of a chat room (joins, leaves...). */
    val isLocalMessage: Boolean = roomMessage?.direction == Message.DIRECTION_LOCAL

    val fileInfo: FileInfo? = message?.fileInfo ?: roomMessage?.fileInfo
    val fileShareLink: CpFileShareLink? = CpFileShareLink.parse(rawText)
    /** An upload to the file-share server or a file-share link. */
    val isFileShare: Boolean = (message?.isFileUpload ?: roomMessage?.isFileUpload ?: false) || fileShareLink != null
    /** An XMPP file transfer. */
    val isFileTransfer: Boolean = MessageStatus.isIncomingFT(status) || MessageStatus.isOutgoingFT(status)

    /** The room an "xmpp:room@conference.example.com?join" message invites to. */
    val roomInviteName: String? = ROOM_INVITE.matchEntire(rawText.trim())?.groupValues?.get(1)
    val isConferenceInvite: Boolean = !isFileShare && !isFileTransfer && CollaborationController.isConferenceLink(rawText)

    private val isPlainText: Boolean = (message != null || roomMessage != null) && !isLocalMessage && !isFileShare &&
            !isFileTransfer && roomInviteName == null && !isConferenceInvite
    val isIncomingText: Boolean = isIncoming && isPlainText
    val isOutgoingText: Boolean = isOutgoing && isPlainText

    val failedToSend: Boolean = status == MessageStatus.OUTGOING_FAILED || status == MessageStatus.OUTGOING_DELIVERY_ERROR ||
            status == MessageStatus.UPLOAD_FAILED

    /** No link previews are fetched, so there is never an article. */
    val articleTitle: CharSequence? = null
    val articleDetails: CharSequence? = null
    val articlePhotoUrl: String? = null

    val fileName: CharSequence? = when {
        isFileTransfer -> rawText
        fileShareLink != null -> fileShareLink.fileName
        else -> fileInfo?.name
    }
    private val fileSizeBytes: Long? = message?.fileSize ?: fileShareLink?.size ?: fileInfo?.size
    val fileSize: String = formatFileSize(fileSizeBytes)
    val fileTransferProgress: Int = message?.progress ?: roomMessage?.progress ?: 0

    val timeDelivered: Long = message?.timeDelivered ?: 0L
    val timeSeen: Long = message?.timeSeen ?: 0L

    val dateString: String get() = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time))
    val timeString: String get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

    val shouldShowOutgoingStatus: Boolean = isOutgoing && !isLocalMessage
    /** Set when the user taps the row to see its status although it is not the last message. */
    var isTapToShowStatusActive: Boolean = false

    @DrawableRes
    val outgoingStatusIcon: Int = when (status) {
        MessageStatus.OUTGOING_SENDING, MessageStatus.UPLOAD_IN_PROGRESS -> R.drawable.im_status_sending
        MessageStatus.OUTGOING_SENT -> R.drawable.im_status_sent
        MessageStatus.OUTGOING_DELIVERED -> R.drawable.im_status_delivered
        MessageStatus.OUTGOING_SEEN -> R.drawable.im_status_seen
        MessageStatus.OUTGOING_FAILED, MessageStatus.OUTGOING_DELIVERY_ERROR, MessageStatus.UPLOAD_FAILED -> R.drawable.im_status_failed
        else -> 0
    }

    /** The text the row stands for: the file name for files, else the message text. */
    fun getMessage(context: Context): String = when {
        isFileTransfer || isFileShare -> fileName?.toString() ?: ""
        isLocalMessage -> ImHelper.formatLocalMessage(context, rawText).toString()
        else -> rawText
    }

    override fun toString() = "${javaClass.simpleName}(id=$id, status=$status)"

    /** A file-share image whose file is here: shown as a thumbnail. */
    class CpFileShareThumbnail(message: InstantMessageData?, roomMessage: Message?, val vm: CpFileShareThumbnailVm) :
        MessageListItemData(message, roomMessage)

    /** A file-share file (or an image not downloaded yet): name, size, progress and a button. */
    class CpFileShareMessage(message: InstantMessageData?, roomMessage: Message?, val vm: CpFileShareMessageVm) :
        MessageListItemData(message, roomMessage)

    /** Shows the date and time of the messages below it. */
    class DateDivider(override val time: Long) : MessageListItemData(null, null) {
        override val id: Long get() = -2L - time
    }

    class UnreadMessagesBar(val numberOfUnreadMessages: Int, override val time: Long) : MessageListItemData(null, null) {
        override val id: Long get() = -1L
    }

    /** The remote history has no older messages. */
    object NoMoreMessagesDivider : MessageListItemData(null, null) {
        override val id: Long get() = Long.MIN_VALUE
        override val time: Long get() = Long.MIN_VALUE
    }

    /** The first row of a group chat. */
    object GroupChatHeader : MessageListItemData(null, null) {
        override val id: Long get() = Long.MIN_VALUE + 1
        override val time: Long get() = Long.MIN_VALUE + 1
    }

    companion object {
        private val ROOM_INVITE = Regex("^xmpp:([^@\\s?]+)@[^\\s?]+\\?join$")

        /** "1.5 MB", "12 KB", "800 B"; "" when unknown. */
        fun formatFileSize(bytes: Long?): String = when {
            bytes == null || bytes < 0 -> ""
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }
}
