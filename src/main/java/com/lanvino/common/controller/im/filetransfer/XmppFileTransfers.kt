package com.lanvino.common.controller.im.filetransfer

import android.app.Application
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.XmppFileTransferApi
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.GraphInstance
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "XmppFileTransfers"

/**
 * XMPP file transfers, stored as messages whose text is the file name and whose status follows
 * the transfer (MessageStatus.FT_*): an offered file waits for accept or decline; an accepted one
 * is received into files/received and its path stored when done. It is the SDK's file transfer
 * handler for every XMPP account (see XmppHandlersRegistration).
 *
 * @param conversationOf the conversation of a local account (user@domain) with a peer (bare JID).
 */
class XmppFileTransfers(
    private val application: Application,
    private val imData: ImData,
    private val conversationOf: (String, String) -> ImConversationData
) : XmppFileTransferHandler {

    /** message id -> transfer */
    private val transfers = ConcurrentHashMap<Long, XmppFileTransfer>()
    /** transfer handle -> message id */
    private val messages = ConcurrentHashMap<Int, Long>()
    private val targets = ConcurrentHashMap<Long, File>()

    fun accept(messageId: Long) {
        val transfer = transfers[messageId] ?: return
        val message = imData.getMessageById(messageId) ?: return
        if (message.status != MessageStatus.FT_IN_OFFERED) return
        val target = uniqueFile(transfer.fileName)
        targets[messageId] = target
        message.status = MessageStatus.FT_IN_RECEIVING
        message.progress = 0
        imData.updateMessage(message)
        transfer.accept(target.path)
    }

    fun accept(message: InstantMessageData) = accept(message.id)

    fun decline(message: InstantMessageData) = decline(message.id)

    fun cancel(message: InstantMessageData) = cancel(message.id)

    fun decline(messageId: Long) {
        transfers[messageId]?.decline()
    }

    fun cancel(messageId: Long) {
        transfers[messageId]?.cancel()
    }

    /** Offers the file to the conversation's peer. */
    fun sendFile(account: XmppAccount, conversation: ImConversationData, peerBareJid: String, file: File) {
        val now = System.currentTimeMillis()
        val message = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(conversation.id)
            .setRemoteAddress(peerBareJid)
            .setStatus(MessageStatus.FT_OUT_OFFERED)
            .setMessage(file.name)
            .setFilePath(file.path)
            .setFileSize(file.length())
            .setExternalId("FT-" + UUID.randomUUID())
            .setTime(now).setModTime(now)
            .createInstantMessageData()
        imData.addMessageBlocking(message)
        val transfer = XmppFileTransferApi.get(account).sendFile(peerBareJid, file)
        transfers[message.id] = transfer
        messages[transfer.handle()] = message.id
    }

    override fun onNewFileTransfer(transfer: XmppFileTransfer) {
        val conversation = conversationOf(transfer.api.account.userAtDomain, transfer.remote)
        val now = System.currentTimeMillis()
        val message = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(conversation.id)
            .setRemoteAddress(transfer.remote)
            .setStatus(MessageStatus.FT_IN_OFFERED)
            .setMessage(transfer.fileName)
            .setFileSize(transfer.fileSize)
            .setExternalId("FT-" + UUID.randomUUID())
            .setTime(now).setModTime(now)
            .createInstantMessageData()
        imData.addMessageBlocking(message)
        transfers[message.id] = transfer
        messages[transfer.handle()] = message.id
        Log.d(TAG, "File ${transfer.fileName} offered by ${transfer.remote}")
    }

    override fun onFileTransferProgress(transfer: XmppFileTransfer, percent: Int) {
        val message = messageOf(transfer) ?: return
        message.status = if (transfer.isIncoming) MessageStatus.FT_IN_RECEIVING else MessageStatus.FT_OUT_SENDING
        message.progress = percent
        imData.updateMessage(message)
    }

    override fun onFileTransferEnded(transfer: XmppFileTransfer, endReason: Int) {
        val message = messageOf(transfer) ?: return
        val incoming = transfer.isIncoming
        message.status = when (endReason) {
            XmppFileTransfer.END_COMPLETED -> if (incoming) MessageStatus.FT_IN_DONE else MessageStatus.FT_OUT_DONE
            XmppFileTransfer.END_DECLINED -> if (incoming) MessageStatus.FT_IN_DECLINED else MessageStatus.FT_OUT_DECLINED
            XmppFileTransfer.END_CANCELLED -> if (incoming) MessageStatus.FT_IN_CANCELLED else MessageStatus.FT_OUT_CANCELLED
            else -> if (incoming) MessageStatus.FT_IN_FAILED else MessageStatus.FT_OUT_FAILED
        }
        if (incoming && endReason == XmppFileTransfer.END_COMPLETED) {
            targets[message.id]?.let { message.filePath = it.path }
            message.progress = 100
        }
        imData.updateMessage(message)
        transfers.remove(message.id)
        messages.remove(transfer.handle())
        targets.remove(message.id)
    }

    private fun messageOf(transfer: XmppFileTransfer): InstantMessageData? =
        messages[transfer.handle()]?.let { imData.getMessageById(it) }

    private fun uniqueFile(name: String): File {
        val dir = File(application.filesDir, "received").apply { mkdirs() }
        var file = File(dir, name)
        var n = 1
        while (file.exists()) {
            file = File(dir, "${name.substringBeforeLast('.')} ($n)" + name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
            n++
        }
        return file
    }

    companion object {
        private val holder = GraphInstance {
            XmppFileTransfers(BriaGraph.context, BriaGraph.imData) { account, peer ->
                BriaGraph.xmppChatApi.getOrPutConversation(account, peer)
            }
        }

        /** The instance of the current start. */
        val instance: XmppFileTransfers get() = holder.get()
    }
}
