/*
 * Bridges SDK file-transfer callbacks to stored messages. onNewFileTransfer creates an offered
 * message and maps the transfer to its id in transfers, the progress and end callbacks update that
 * message, and the end removes the mapping. accept, decline and cancel receive a message and find
 * its transfer by scanning transfers for the message id, so they do nothing once the transfer has
 * ended.
 */
package com.lanvino.common.controller.im.filetransfer

import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.lanvino.common.controller.im.GraphInstance
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's handler of incoming XMPP file transfers (see XmppHandlersRegistration): an offered file is a message
 * (text = file name) whose status follows the transfer (MessageStatus.FT_IN_*); accepted, it is received into files/received.
 */
class XmppFileTransfers(private val imData: ImData) : XmppFileTransferHandler {

    /** transfer -> its message id */
    private val transfers = ConcurrentHashMap<XmppFileTransfer, Long>()

    /**
     * Null when the message's transfer has ended or was never registered here.
     */
    private fun transferOf(message: InstantMessageData) = transfers.entries.firstOrNull { it.value == message.id }?.key

    fun accept(message: InstantMessageData) {
        val transfer = transferOf(message) ?: return
        // Accepts only while the stored status is still FT_IN_OFFERED, so a second accept does
        // nothing.
        val stored = imData.getMessageById(message.id)?.takeIf { it.status == MessageStatus.FT_IN_OFFERED } ?: return
        // Each message gets its own folder, so two transfers of the same file name do not collide.
        val target = File(BriaGraph.context.filesDir, "received/${stored.id}/${transfer.fileName}").apply { parentFile!!.mkdirs() }
        // Status and path are saved before the SDK is told to accept, so progress callbacks find
        // the message already receiving.
        stored.status = MessageStatus.FT_IN_RECEIVING
        stored.filePath = target.path
        imData.updateMessage(stored)
        transfer.accept(target.path)
    }

    fun decline(message: InstantMessageData) = transferOf(message)?.decline()

    fun cancel(message: InstantMessageData) = transferOf(message)?.cancel()

    override fun onNewFileTransfer(transfer: XmppFileTransfer) {
        val now = System.currentTimeMillis()
        // The message joins the conversation of the receiving account and the remote peer, created
        // if missing, with a random "FT-" external id.
        val message = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(BriaGraph.xmppChatApi.getOrPutConversation(transfer.api.account.userAtDomain, transfer.remote).id)
            .setRemoteAddress(transfer.remote)
            .setStatus(MessageStatus.FT_IN_OFFERED)
            .setMessage(transfer.fileName)
            .setFileSize(transfer.fileSize)
            .setExternalId("FT-" + UUID.randomUUID())
            .setTime(now).setModTime(now)
            .createInstantMessageData()
        // The message is stored before the transfer is mapped; callbacks for a transfer not yet in
        // transfers are ignored by update.
        imData.addMessageBlocking(message)
        transfers[transfer] = message.id
    }

    override fun onFileTransferProgress(transfer: XmppFileTransfer, percent: Int) = update(transfer) { it.progress = percent }

    override fun onFileTransferEnded(transfer: XmppFileTransfer, endReason: Int) {
        update(transfer) {
            // Only completion forces progress to 100; other ends keep the last reported percent.
            if (endReason == XmppFileTransfer.END_COMPLETED) it.progress = 100
            // Any end reason other than the three known ones counts as FT_IN_FAILED.
            it.status = when (endReason) {
                XmppFileTransfer.END_COMPLETED -> MessageStatus.FT_IN_DONE
                XmppFileTransfer.END_DECLINED -> MessageStatus.FT_IN_DECLINED
                XmppFileTransfer.END_CANCELLED -> MessageStatus.FT_IN_CANCELLED
                else -> MessageStatus.FT_IN_FAILED
            }
        }
        // Removed only after the update, which needs the mapping to find the message.
        transfers.remove(transfer)
    }

    private fun update(transfer: XmppFileTransfer, change: (InstantMessageData) -> Unit) {
        // A transfer with no mapping or a message that is gone ends the update silently.
        val message = imData.getMessageById(transfers[transfer] ?: return) ?: return
        change(message)
        imData.updateMessage(message)
    }

    companion object {
        private val holder = GraphInstance { XmppFileTransfers(BriaGraph.imData) }

        /** The instance of the current start. */
        val instance: XmppFileTransfers get() = holder.get()
    }
}
