/*
 * Each upload runs on its own daemon thread: the message is marked UPLOAD_IN_PROGRESS, its file is
 * streamed to the server's /files endpoint, and the response body is taken as the file id. That
 * id, the name and the size become the message text, which is then sent through ImMessageSender,
 * while any exception marks the message UPLOAD_FAILED. Cancelling only adds the id to cancelled,
 * which the thread checks at each progress step.
 */
package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.GraphInstance
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImMessageSender
import com.lanvino.common.controller.im.addConversationMessage
import com.lanvino.common.controller.im.getConversationMessage
import com.lanvino.common.controller.im.progress
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.updateConversationMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Uploads the files of upload messages (status 20) to the FileShareServerUrl server with progress; the finished
 * upload's text becomes its CpFileShareLink, sent to the peer.
 */
class FileUploads(private val imData: ImData) {
    /**
     * Ids asked to stop; start clears an id, so a retry is not stopped by an earlier cancel.
     */
    private val cancelled = Collections.synchronizedSet(HashSet<ConversationMessageId>())

    /** Stores the message and uploads its file. */
    fun startUpload(message: ConversationMessage) {
        imData.addConversationMessage(message)
        start(message)
    }

    /** Uploads a failed upload again. */
    fun retry(id: ConversationMessageId) {
        // An id with no stored message does nothing.
        imData.getConversationMessage(id)?.let(::start)
    }

    fun cancel(id: ConversationMessageId) {
        cancelled.add(id)
    }

    private fun start(message: ConversationMessage) {
        cancelled.remove(message.id)
        thread(isDaemon = true) { upload(message) }
    }

    private fun upload(message: ConversationMessage) {
        fun update(status: Int, percent: Int) {
            message.status = status
            message.progress = percent
            imData.updateConversationMessage(message)
        }
        update(MessageStatus.UPLOAD_IN_PROGRESS, 0)
        try {
            val fileInfo = message.fileInfo!!
            val connection = URL(BriaGraph.settings.getStr(ESetting.FileShareServerUrl).trimEnd('/') + "/files").openConnection() as HttpURLConnection
            connection.doOutput = true
            // A chunk length of 0 selects the default length, so the file is streamed rather than
            // buffered whole.
            connection.setChunkedStreamingMode(0)
            connection.outputStream.use { out ->
                when (fileInfo) {
                    is FileInfo.FilePath -> fileInfo.file.inputStream()
                    is FileInfo.ContentUri -> BriaGraph.context.contentResolver.openInputStream(fileInfo.uri)!!
                }.use {
                    // An unknown size passes -1, so copyTo makes no progress calls; a cancel
                    // throws at the next step, and the catch marks the upload failed.
                    it.copyTo(out, fileInfo.size ?: -1) { percent ->
                        if (message.id in cancelled) throw IOException()
                        update(MessageStatus.UPLOAD_IN_PROGRESS, percent)
                    }
                }
            }
            // The whole response body, read as UTF-8, is used unchanged as the file id.
            val fileId = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            message.text = CpFileShareLink(fileId, fileInfo.name, fileInfo.size).asText()
            // Marked OUTGOING_SENDING at 100 % before sending, and ImMessageSender deals with a
            // missing account.
            update(MessageStatus.OUTGOING_SENDING, 100)
            ImMessageSender.sendStoredMessage(message)
        } catch (e: Exception) {
            update(MessageStatus.UPLOAD_FAILED, 0)
        }
    }

    companion object {
        private val holder = GraphInstance { FileUploads(BriaGraph.imData) }

        /** The instance of the current start. */
        val instance: FileUploads get() = holder.get()
    }
}
