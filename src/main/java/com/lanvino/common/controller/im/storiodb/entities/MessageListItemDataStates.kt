package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.uireusable.datatypes.MessageListItemData

// What a file-transfer row (IMViewHolder.Media) shows, read from the item's status (MessageStatus).

fun MessageListItemData.showCancelButton(): Boolean = status in CANCELABLE

fun MessageListItemData.showAcceptDeclineButtons(): Boolean = status == MessageStatus.FT_IN_OFFERED

fun MessageListItemData.showProgressBar(): Boolean = status in IN_PROGRESS

/** A known percentage: the bar fills. */
fun MessageListItemData.showHorizontalProgressBar(): Boolean = showProgressBar() && fileTransferProgress > 0

/** Started but no byte counted yet. */
fun MessageListItemData.showIndeterminateProgressBar(): Boolean = showProgressBar() && fileTransferProgress <= 0

fun MessageListItemData.transferSuccessfullyFinished(): Boolean =
    status == MessageStatus.FT_IN_DONE || status == MessageStatus.FT_OUT_DONE

fun MessageListItemData.isOutgoingFT(): Boolean = MessageStatus.isOutgoingFT(status)

fun MessageListItemData.isIncomingFT(): Boolean = MessageStatus.isIncomingFT(status)

/** An outgoing transfer whose local file is gone. */
fun MessageListItemData.isOutgoingFileNotExists(): Boolean {
    if (!isOutgoingFT()) return false
    val info = fileInfo
    return info is FileInfo.FilePath && !info.file.exists()
}

fun MessageListItemData.isErrorTextVisible(): Boolean = status in ENDED_BADLY || isOutgoingFileNotExists()

fun MessageListItemData.getStatusText(context: Context): CharSequence = context.getString(
    when (status) {
        MessageStatus.FT_IN_OFFERED, MessageStatus.FT_OUT_OFFERED -> R.string.tImFileTransferOffered
        MessageStatus.FT_IN_RECEIVING -> R.string.tImFileTransferReceiving
        MessageStatus.FT_OUT_SENDING -> R.string.tImFileTransferSending
        MessageStatus.FT_IN_DONE, MessageStatus.FT_OUT_DONE -> R.string.tImFileTransferDone
        MessageStatus.FT_IN_DECLINED, MessageStatus.FT_OUT_DECLINED -> R.string.tImFileTransferDeclined
        MessageStatus.FT_IN_CANCELLED, MessageStatus.FT_OUT_CANCELLED -> R.string.tImFileTransferCancelled
        else -> R.string.tImFileTransferFailed
    }
)

private val CANCELABLE = setOf(
    MessageStatus.FT_IN_RECEIVING,
    MessageStatus.FT_OUT_OFFERED,
    MessageStatus.FT_OUT_SENDING
)

private val IN_PROGRESS = setOf(
    MessageStatus.FT_IN_RECEIVING,
    MessageStatus.FT_OUT_OFFERED,
    MessageStatus.FT_OUT_SENDING
)

private val ENDED_BADLY = setOf(
    MessageStatus.FT_IN_DECLINED,
    MessageStatus.FT_IN_FAILED,
    MessageStatus.FT_IN_CANCELLED,
    MessageStatus.FT_OUT_DECLINED,
    MessageStatus.FT_OUT_FAILED,
    MessageStatus.FT_OUT_CANCELLED
)
