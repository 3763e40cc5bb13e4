package com.lanvino.common.controller.im.filetransfer

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.getConversationMessage
import com.lanvino.common.controller.im.progress
import com.lanvino.common.controller.im.updateConversationMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.fileupload.UseCaseFileDownloadCanceled
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationChannelGroups
import com.lanvino.common.notification.NotificationFileDownload
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

private const val TAG = "FileDownloads"

/**
 * Downloads the files of file-share messages (CpFileShareLink) over HTTP from the server in the
 * FileShareServerUrl setting into the app's storage (files/downloads). The running and failed
 * downloads are the Info collection (infosFlowable), which the download notifications follow.
 * A finished download sets the message's file path and leaves the collection.
 */
class FileDownloads(private val application: Application, private val imData: ImData) {

    data class Info(
        val id: Int,
        val messageId: ConversationMessageId,
        val conversationId: ConversationId,
        val fileName: String,
        val progress: Int = 0,
        val failReason: String? = null,
        val failed: Boolean = false
    )

    private val nextId = AtomicInteger(1)
    private val infos = LinkedHashMap<Int, Info>()
    private val cancelled = HashSet<Int>()
    private val processor = BehaviorProcessor.createDefault<Collection<Info>>(emptyList())
    private var notifications: NotificationFileDownload? = null

    val infosFlowable: Flowable<Collection<Info>> = processor

    val downloadDirectory: File get() = File(application.filesDir, "downloads")

    /** Starts the download notifications. */
    @Synchronized
    fun ensureStarted() {
        if (notifications != null) return
        val getString: (Int) -> String = { application.getString(it) }
        val created = NotificationFileDownload(
            application,
            NotificationManagerCompat.from(application),
            NotificationChannelGroups(application),
            getString,
            Flowable.just(getString),
            BriaGraph.branding,
            BriaGraph.xmppBuddies,
            imData,
            UseCaseFileDownloadCanceled.IntentCreator(application)
        )
        notifications = created
        processor.subscribe { created.updateNotifications(it) }
    }

    @Synchronized
    fun getInfo(messageId: ConversationMessageId): Info? = infos.values.firstOrNull { it.messageId == messageId }

    /**
     * Starts downloading the file the message links to, unless it is already downloading.
     * @return the Info id, or null when the message holds no file-share link.
     */
    fun download(message: ConversationMessage): Int? {
        val link = CpFileShareLink.parse(message.text) ?: return null
        val info: Info
        synchronized(this) {
            infos.values.firstOrNull { it.messageId == message.id }?.let {
                if (!it.failed) return it.id
                infos.remove(it.id)
            }
            info = Info(nextId.getAndIncrement(), message.id, message.conversationId, link.fileName)
            infos[info.id] = info
            publish()
        }
        // The row shows the download from now on
        imData.getConversationMessage(message.id)?.let { imData.updateConversationMessage(it) }
        val url = link.downloadUrl(BriaGraph.settings.getStr(ESetting.FileShareServerUrl))
        thread(isDaemon = true, name = "file-download-${info.id}") { run(info, url, link) }
        return info.id
    }

    /** Stops the download and drops it (and its notification). */
    fun cancel(infoId: Int) {
        val info = synchronized(this) {
            cancelled.add(infoId)
            infos.remove(infoId)?.also { publish() }
        } ?: return
        imData.getConversationMessage(info.messageId)?.let {
            it.progress = 0
            imData.updateConversationMessage(it)
        }
        Log.i(TAG, "Cancelled download ${info.id}")
    }

    private fun run(info: Info, url: String, link: CpFileShareLink) {
        val target = uniqueFile(link.fileName)
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                val total = connection.contentLengthLong.takeIf { it > 0 } ?: link.size ?: -1L
                connection.inputStream.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        var done = 0L
                        var lastPercent = 0
                        while (true) {
                            if (isCancelled(info.id)) {
                                output.close()
                                target.delete()
                                return
                            }
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            if (total > 0) {
                                val percent = (done * 100 / total).toInt().coerceAtMost(100)
                                if (percent >= lastPercent + 5) {
                                    lastPercent = percent
                                    progress(info, percent)
                                }
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            finished(info, target)
        } catch (e: Exception) {
            target.delete()
            Log.w(TAG, "Download ${info.id} failed: $e")
            failed(info, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun progress(info: Info, percent: Int) {
        synchronized(this) {
            if (infos.containsKey(info.id)) {
                infos[info.id] = info.copy(progress = percent)
                publish()
            }
        }
        imData.getConversationMessage(info.messageId)?.let {
            it.progress = percent
            imData.updateConversationMessage(it)
        }
    }

    private fun finished(info: Info, file: File) {
        if (isCancelled(info.id)) {
            file.delete()
            return
        }
        imData.getConversationMessage(info.messageId)?.let {
            it.fileInfo = FileInfo.FilePath(file.path)
            it.progress = 100
            imData.updateConversationMessage(it)
        }
        synchronized(this) {
            infos.remove(info.id)
            publish()
        }
        Log.i(TAG, "Downloaded ${info.fileName}")
    }

    private fun failed(info: Info, reason: String) {
        synchronized(this) {
            if (!infos.containsKey(info.id)) return
            infos[info.id] = info.copy(failed = true, failReason = reason)
            publish()
        }
        imData.getConversationMessage(info.messageId)?.let {
            it.progress = 0
            imData.updateConversationMessage(it)
        }
    }

    @Synchronized
    private fun isCancelled(id: Int) = id in cancelled

    private fun publish() {
        processor.onNext(ArrayList(infos.values))
    }

    private fun uniqueFile(name: String): File {
        val dir = downloadDirectory.apply { mkdirs() }
        var file = File(dir, name)
        var n = 1
        while (file.exists()) {
            val base = name.substringBeforeLast('.')
            val ext = name.substringAfterLast('.', "")
            file = File(dir, if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext")
            n++
        }
        return file
    }
}
