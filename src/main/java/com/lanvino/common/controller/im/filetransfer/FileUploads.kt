package com.lanvino.common.controller.im.filetransfer

import android.app.Application
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImMessageSender
import com.lanvino.common.controller.im.addConversationMessage
import com.lanvino.common.controller.im.getConversationMessage
import com.lanvino.common.controller.im.progress
import com.lanvino.common.controller.im.updateConversationMessage
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.im.GraphInstance
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import kotlin.concurrent.thread

private const val TAG = "FileUploads"

/**
 * Uploads the files of upload messages (made by createConversationMessageForUpload, status 20)
 * to the file-share server in the FileShareServerUrl setting, with progress; the finished upload
 * turns the message into a file-share link (CpFileShareLink) that is sent to the peer.
 *
 * @param sendLink sends the stored message, whose text is now the link, to the conversation's peer.
 */
class FileUploads(
    private val application: Application,
    private val imData: ImData,
    private val sendLink: (ConversationMessage) -> Unit
) {
    private val cancelled = Collections.synchronizedSet(HashSet<ConversationMessageId>())
    private val running = Collections.synchronizedSet(HashSet<ConversationMessageId>())

    /** Stores the message and starts uploading its file. */
    fun startUpload(message: ConversationMessage) {
        imData.addConversationMessage(message)
        start(message)
    }

    /** Uploads a failed upload again. */
    fun retry(id: ConversationMessageId) {
        val message = imData.getConversationMessage(id) ?: return
        message.status = MessageStatus.UPLOAD_IN_PROGRESS
        message.progress = 0
        imData.updateConversationMessage(message)
        start(message)
    }

    fun cancel(id: ConversationMessageId) {
        if (id in running) cancelled.add(id)
    }

    private fun start(message: ConversationMessage) {
        val id = message.id
        if (!running.add(id)) return
        cancelled.remove(id)
        thread(isDaemon = true, name = "file-upload") {
            try {
                upload(message)
            } finally {
                running.remove(id)
            }
        }
    }

    private fun upload(message: ConversationMessage) {
        val fileInfo = message.fileInfo ?: run {
            failed(message, "no file")
            return
        }
        try {
            val size = fileInfo.size
            val server = BriaGraph.settings.getStr(ESetting.FileShareServerUrl).trimEnd('/')
            val url = URL(server + "/files?name=" + URLEncoder.encode(fileInfo.name, "UTF-8"))
            val connection = url.openConnection() as HttpURLConnection
            val fileId = try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                if (size != null) connection.setFixedLengthStreamingMode(size) else connection.setChunkedStreamingMode(16 * 1024)
                open(fileInfo).use { input ->
                    connection.outputStream.use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var done = 0L
                        var lastPercent = 0
                        while (true) {
                            if (message.id in cancelled) throw IOException("cancelled")
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            if (size != null && size > 0) {
                                val percent = (done * 100 / size).toInt()
                                if (percent >= lastPercent + 5) {
                                    lastPercent = percent
                                    message.progress = percent
                                    imData.updateConversationMessage(message)
                                }
                            }
                        }
                    }
                }
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8).trim() }
            } finally {
                connection.disconnect()
            }
            message.text = CpFileShareLink(fileId, fileInfo.name, size).asText()
            message.progress = 100
            message.status = MessageStatus.OUTGOING_SENDING
            imData.updateConversationMessage(message)
            Log.i(TAG, "Uploaded ${fileInfo.name}")
            sendLink(message)
        } catch (e: Exception) {
            Log.w(TAG, "Upload failed: $e")
            failed(message, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun failed(message: ConversationMessage, reason: String) {
        Log.w(TAG, "Upload of ${message.id} failed: $reason")
        message.status = MessageStatus.UPLOAD_FAILED
        message.progress = 0
        imData.updateConversationMessage(message)
    }

    private fun open(fileInfo: FileInfo): InputStream = when (fileInfo) {
        is FileInfo.FilePath -> FileInputStream(fileInfo.file)
        is FileInfo.ContentUri -> application.contentResolver.openInputStream(fileInfo.uri)
            ?: throw IOException("No stream for ${fileInfo.uri}")
    }

    companion object {
        private val holder = GraphInstance {
            FileUploads(BriaGraph.context, BriaGraph.imData, ImMessageSender::sendStoredMessage)
        }

        /** The instance of the current start. */
        val instance: FileUploads get() = holder.get()
    }
}
