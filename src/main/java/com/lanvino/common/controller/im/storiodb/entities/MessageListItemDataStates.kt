/*
 * Extension predicates that turn a list item's status and transfer progress into the controls and
 * texts a transfer row shows. RUNNING groups the transfers still in flight. The button, progress
 * and error checks compare status with that set or with MessageStatus ranges.
 */
package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.uireusable.datatypes.MessageListItemData

// What a file-transfer row (IMViewHolder.Media) shows, read from the item's status (MessageStatus).

private val RUNNING = setOf(MessageStatus.FT_IN_RECEIVING, MessageStatus.FT_OUT_OFFERED, MessageStatus.FT_OUT_SENDING)

/**
 * Cancel is offered for the running states, such as 31 or 41, but not for an incoming offer (30),
 * which gets accept and decline instead.
 */
fun MessageListItemData.showCancelButton() = status in RUNNING

fun MessageListItemData.showAcceptDeclineButtons() = status == MessageStatus.FT_IN_OFFERED

fun MessageListItemData.showProgressBar() = status in RUNNING

/**
 * While a transfer is running, progress above 0 shows this bar and progress of 0 or less shows the
 * indeterminate one, so exactly one of the two is visible.
 */
fun MessageListItemData.showHorizontalProgressBar() = showProgressBar() && fileTransferProgress > 0

fun MessageListItemData.showIndeterminateProgressBar() = showProgressBar() && fileTransferProgress <= 0

fun MessageListItemData.transferSuccessfullyFinished() = status == MessageStatus.FT_IN_DONE || status == MessageStatus.FT_OUT_DONE

fun MessageListItemData.isOutgoingFT() = MessageStatus.isOutgoingFT(status)

fun MessageListItemData.isIncomingFT() = MessageStatus.isIncomingFT(status)

/**
 * Only an outgoing transfer whose FileInfo is a FilePath is checked on disk; any other FileInfo,
 * or null, does not count as missing.
 */
fun MessageListItemData.isOutgoingFileNotExists() = isOutgoingFT() && fileInfo.let { it is FileInfo.FilePath && !it.file.exists() }

/** Declined, failed or cancelled, or an outgoing file gone. */
fun MessageListItemData.isErrorTextVisible() = status in MessageStatus.FT_IN_DECLINED..MessageStatus.FT_IN_CANCELLED || status in MessageStatus.FT_OUT_DECLINED..MessageStatus.FT_OUT_CANCELLED || isOutgoingFileNotExists()

/**
 * States without a text of their own, such as 34, fall through to the failed text.
 */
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
