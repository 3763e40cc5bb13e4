/*
 * Runs file-share downloads, each on its own daemon thread, and keeps one Info per running or
 * failed download in infos, guarded by this object's lock. Every change to infos is published
 * through the processor, which ensureStarted connects to the download notifications. Progress and
 * the finished file path reach the stored message through update. Whether an Info id is still in
 * infos decides whether a download is still wanted: cancel removes it, and the thread checks it at
 * each progress step and before it records a result.
 */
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
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Copies to [out], telling [onPercent] at each 5 % of [total] bytes (it may throw to stop). */
internal fun InputStream.copyTo(out: OutputStream, total: Long, onPercent: (Int) -> Unit) {
    val buffer = ByteArray(16384)
    var done = 0L
    var last = 0
    while (true) {
        val n = read(buffer)
        if (n < 0) return
        out.write(buffer, 0, n)
        done += n
        // With an unknown total (<= 0) percent stays 0 and onPercent is never called; with total
        // 1,000,000 and full 16,384-byte reads, the fourth read gives 65,536*100/1,000,000 = 6 and
        // reports 6.
        val percent = if (total > 0) (done * 100 / total).toInt() else 0
        // The reached percent is reported, and the next report waits for last+5, so steps follow
        // the data rather than fixed 5, 10, 15 marks.
        if (percent >= last + 5) onPercent(percent.also { last = it })
    }
}

/**
 * Downloads the files of file-share messages (CpFileShareLink) from the FileShareServerUrl server into files/downloads.
 * The running and failed downloads are the Infos the download notifications follow.
 */
class FileDownloads(private val application: Application, private val imData: ImData) {

    /**
     * A set failReason keeps the Info listed for the notifications until a retry or cancel removes
     * it.
     */
    data class Info(val id: Int, val messageId: ConversationMessageId, val conversationId: ConversationId, val fileName: String,
                    val failReason: String? = null) {
        val failed get() = failReason != null
    }

    private var nextId = 1
    /**
     * Insertion-ordered, and replacing a value keeps its place, so publish lists downloads in
     * start order.
     */
    private val infos = LinkedHashMap<Int, Info>()
    private val processor = BehaviorProcessor.createDefault<Collection<Info>>(emptyList())

    /**
     * Each call subscribes one more notification updater; the processor replays the current list
     * on subscribing.
     */
    fun ensureStarted() {
        val getString: (Int) -> String = application::getString
        val notifications = NotificationFileDownload(application, NotificationManagerCompat.from(application),
            NotificationChannelGroups(application), getString, Flowable.just(getString), BriaGraph.branding, BriaGraph.xmppBuddies,
            imData, UseCaseFileDownloadCanceled.IntentCreator(application))
        processor.subscribe { notifications.updateNotifications(it) }
    }

    @Synchronized
    fun getInfo(messageId: ConversationMessageId) = infos.values.firstOrNull { it.messageId == messageId }

    /** Downloads the file the message links to, unless it is downloading already. */
    fun download(message: ConversationMessage) {
        val link = CpFileShareLink.parse(message.text) ?: return
        val info = synchronized(this) {
            // Returns early while a download of this message is running; a failed one is removed
            // so it can be retried under a new id.
            getInfo(message.id)?.let { if (!it.failed) return else infos.remove(it.id) }
            Info(nextId++, message.id, message.conversationId, link.fileName).also { infos[it.id] = it; publish() }
        }
        update(info, 0)
        val url = link.downloadUrl(BriaGraph.settings.getStr(ESetting.FileShareServerUrl))
        thread(isDaemon = true) { run(info, url, link) }
    }

    fun cancel(infoId: Int) {
        // Removing the Info is the whole cancellation: the thread throws at its next progress step
        // and reports nothing, the message progress is set to 0, and an unknown id does nothing.
        update(synchronized(this) { infos.remove(infoId)?.also { publish() } } ?: return, 0)
    }

    private fun run(info: Info, url: String, link: CpFileShareLink) {
        // Not deleted on failure: a cancelled download's thread may wake after a retry has written the same file.
        val target = File(application.filesDir, "downloads/${link.fileId}/${link.fileName}")
        val failReason = try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000 }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
            // The total is the server's Content-Length if positive, otherwise the link's size,
            // otherwise -1 for unknown.
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: link.size ?: -1
            target.parentFile!!.mkdirs()
            // The progress callback throws to stop copying once the Info has been removed.
            connection.inputStream.use { input ->
                target.outputStream().use { input.copyTo(it, total) { percent -> if (isRunning(info)) update(info, percent) else throw IOException() } }
            }
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        synchronized(this) {
            // A cancelled download re-adds no Info and does not touch the message.
            if (!isRunning(info)) return
            // Success drops the Info; failure replaces it with a copy that carries the reason and
            // keeps its id and place.
            if (failReason == null) infos.remove(info.id) else infos[info.id] = info.copy(failReason = failReason)
            publish()
        }
        // Success writes progress 100 and the file path into the message; failure sets progress 0
        // and leaves fileInfo as it was.
        update(info, if (failReason == null) 100 else 0, target.takeIf { failReason == null })
    }

    @Synchronized
    private fun isRunning(info: Info) = info.id in infos

    private fun update(info: Info, percent: Int, file: File? = null) {
        val message = imData.getConversationMessage(info.messageId) ?: return
        message.progress = percent
        if (file != null) message.fileInfo = FileInfo.FilePath(file.path)
        imData.updateConversationMessage(message)
    }

    /**
     * Publishes a copy so subscribers never see later changes to infos; every caller holds the
     * lock.
     */
    private fun publish() = processor.onNext(ArrayList(infos.values))
}
