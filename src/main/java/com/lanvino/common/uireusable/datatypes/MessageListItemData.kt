/*
 * Turns a chat message from either of two storage models into the flags, labels and icons that a
 * message list row needs, and opens attached files in another app. Each derived property takes the
 * InstantMessageData value first, then the Room Message, then a default. Subclasses built with no
 * source act as list markers that override id and time so their keys stay apart from those of
 * messages.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap

import androidx.annotation.DrawableRes
import androidx.core.content.FileProvider

import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.im.filetransfer.CpFileShareLink
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import torvilia.getExtension

private const val TAG = "MessageListItemData"

/**
 * Resolves the file to a URI and MIME type and then asks the system to view it. Any step that
 * fails is reported through CrashInDebug, and the call returns without opening anything.
 */
internal fun Context.open(fileInfo: FileInfo?) {
    if (fileInfo == null) {
        CrashInDebug.with(TAG, "File info is null!")
        return
    }

    var mimeType = "*/*"
    var uri: Uri?

    try {
        when (fileInfo) {
            is FileInfo.FilePath -> {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileInfo.file.extension) ?: mimeType
                uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, FileInfo.getFileProviderAuthority(this), fileInfo.file)
                } else {
                    Uri.fromFile(fileInfo.file)
                }
            }
            is FileInfo.ContentUri -> {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileInfo.name)) ?: mimeType
                uri = fileInfo.uri
            }
        }
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
        return
    }

    if (uri == null) {
        CrashInDebug.with(TAG, "Uri is null!")
        return
    }

    Log.i(TAG, "Opening $uri")

    // startActivity can throw, for example when no installed app handles the type; the grant flag
    // lets the receiving app read the content URI.
    try {
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .let(this::startActivity)
    } catch (e: Exception) {
        CrashInDebug.with(TAG, e)
    }
}

open class MessageListItemData protected constructor(
    val message: InstantMessageData?,
    val roomMessage: Message?
) {
    constructor(message: InstantMessageData) : this(message, null)

    constructor(message: Message) : this(null, message)

    /**
     * For marker subclasses both sources are null, so these evaluate to 0L, but the subclasses
     * override them with synthetic values.
     */
    open val id = message?.id ?: roomMessage?.id ?: 0L
    open val time = message?.time ?: roomMessage?.time ?: 0L

    val status: Int = message?.status ?: roomMessage?.status ?: 0
    val rawText: String = message?.message ?: roomMessage?.text ?: ""
    val jid: String? = message?.remoteAddress ?: roomMessage?.jid

    val isIncoming = message?.isIncoming ?: (roomMessage?.direction == Message.DIRECTION_INCOMING)
    /**
     * An InstantMessageData is outgoing whenever it is not incoming, while a Room message must
     * carry the outgoing direction, so local Room messages count as neither.
     */
    val isOutgoing = message?.let { !it.isIncoming } ?: (roomMessage?.direction == Message.DIRECTION_OUTGOING)
    val isLocalMessage = roomMessage?.direction == Message.DIRECTION_LOCAL

    val fileInfo: FileInfo? = message?.fileInfo ?: roomMessage?.fileInfo
    val fileShareLink: CpFileShareLink? = CpFileShareLink.parse(rawText)
    val isFileShare = (message?.isFileUpload ?: roomMessage?.isFileUpload ?: false) || fileShareLink != null
    val isFileTransfer = MessageStatus.isIncomingFT(status) || MessageStatus.isOutgoingFT(status)

    /**
     * Captures the part before @ when the trimmed text is exactly an xmpp join link, e.g.
     * "xmpp:lobby@rooms?join" yields "lobby"; any other text gives null.
     */
    val roomInviteName: String? = ROOM_INVITE.matchEntire(rawText.trim())?.groupValues?.get(1)
    val isConferenceInvite = !isFileShare && !isFileTransfer && CollaborationController.isConferenceLink(rawText)

    /**
     * Counts as plain text only when a source exists and no special kind applies, so marker items
     * and invites never render as text bubbles.
     */
    private val isPlainText = (message != null || roomMessage != null) && !isLocalMessage && !isFileShare &&
            !isFileTransfer && roomInviteName == null && !isConferenceInvite
    val isIncomingText = isIncoming && isPlainText
    val isOutgoingText = isOutgoing && isPlainText

    val failedToSend = status == MessageStatus.OUTGOING_FAILED || status == MessageStatus.OUTGOING_DELIVERY_ERROR ||
            status == MessageStatus.UPLOAD_FAILED

    val articleTitle: CharSequence? = null
    val articleDetails: CharSequence? = null
    val articlePhotoUrl: String? = null

    val fileName: CharSequence? = when {
        isFileTransfer -> rawText
        fileShareLink != null -> fileShareLink.fileName
        else -> fileInfo?.name
    }
    /**
     * Takes the size from InstantMessageData first, then the share link, then FileInfo. Whole
     * units use integer division: 500 gives "500 B", 2047 gives "1 KB" and 1572864 gives "1.5 MB";
     * Locale.US keeps the decimal point a dot.
     */
    val fileSize: String = (message?.fileSize ?: fileShareLink?.size ?: fileInfo?.size).let { bytes ->
        when {
            bytes == null || bytes < 0 -> ""
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }
    val fileTransferProgress = message?.progress ?: roomMessage?.progress ?: 0

    val timeDelivered = message?.timeDelivered ?: 0L
    val timeSeen = message?.timeSeen ?: 0L

    val dateString: String get() = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time))
    val timeString: String get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

    val shouldShowOutgoingStatus = isOutgoing && !isLocalMessage
    var isTapToShowStatusActive = false

    @DrawableRes
    val outgoingStatusIcon = when (status) {
        MessageStatus.OUTGOING_SENDING, MessageStatus.UPLOAD_IN_PROGRESS -> R.drawable.im_status_sending
        MessageStatus.OUTGOING_SENT -> R.drawable.im_status_sent
        MessageStatus.OUTGOING_DELIVERED -> R.drawable.im_status_delivered
        MessageStatus.OUTGOING_SEEN -> R.drawable.im_status_seen
        MessageStatus.OUTGOING_FAILED, MessageStatus.OUTGOING_DELIVERY_ERROR, MessageStatus.UPLOAD_FAILED -> R.drawable.im_status_failed
        else -> 0
    }

    fun getMessage(context: Context): String = when {
        isFileTransfer || isFileShare -> fileName?.toString() ?: ""
        else -> rawText
    }

    class CpFileShareThumbnail(message: InstantMessageData?, roomMessage: Message?, val vm: CpFileShareThumbnailVm) :
        MessageListItemData(message, roomMessage)

    class CpFileShareMessage(message: InstantMessageData?, roomMessage: Message?, val vm: CpFileShareMessageVm) :
        MessageListItemData(message, roomMessage)

    class DateDivider(override val time: Long) : MessageListItemData(null, null) {
        /**
         * Derives the id from time so each date gets its own negative id: time 0 gives -2 and time
         * 1000 gives -1002, which stays below the unread bar's -1 for any non-negative time.
         */
        override val id: Long get() = -2L - time
    }

    class UnreadMessagesBar(val numberOfUnreadMessages: Int, override val time: Long) : MessageListItemData(null, null) {
        override val id: Long get() = -1L
    }

    object NoMoreMessagesDivider : MessageListItemData(null, null) {
        /**
         * Gives this marker the smallest possible id and time and the header the next value up, so
         * the two never share a key.
         */
        override val id: Long get() = Long.MIN_VALUE
        override val time: Long get() = Long.MIN_VALUE
    }

    object GroupChatHeader : MessageListItemData(null, null) {
        override val id: Long get() = Long.MIN_VALUE + 1
        override val time: Long get() = Long.MIN_VALUE + 1
    }

    companion object {
        private val ROOM_INVITE = Regex("^xmpp:([^@\\s?]+)@[^\\s?]+\\?join$")
    }
}
