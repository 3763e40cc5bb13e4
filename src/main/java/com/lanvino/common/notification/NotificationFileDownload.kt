package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.fileupload.UseCaseFileDownloadCanceled
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.diff

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

private const val TAG = "NotificationFileDownload"

/**
 * Keeps one notification per file download, keyed by the download's info id, in step with the
 * latest download collection.
 */
class NotificationFileDownload(private val application: Application,
							   private val notificationManager: NotificationManagerCompat,
							   private val notificationChannelGroups: NotificationChannelGroups,
							   private val getString: (Int) -> String,
							   flowableGetString: Flowable<((Int) -> String)>,
							   private val branding: Branding,
							   private val xmppBuddies: XmppBuddies,
							   private val imData: ImData,
							   private val useCaseFileDownloadCanceledIntentCreator: UseCaseFileDownloadCanceled.IntentCreator) {

	private var disposables = CompositeDisposable()
	/**
	 * Entries from the last pass. It is read during the next pass to reuse sender details, so it
	 * is replaced only after the new list is built.
	 */
	private var shownNotifications = emptyList<NotificationData>()

	/**
	 * Starts with an empty list so that combineLatest can emit as soon as the first string
	 * provider arrives. Until then no updates are rendered.
	 */
	private val processor = BehaviorProcessor.createDefault<Collection<FileDownloads.Info>>(emptyList())

	init {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel("file_download", getString(R.string.tNotificationChannelFileDownloads), NotificationManager.IMPORTANCE_MIN)
			channel.group = notificationChannelGroups.messaging.groupId
			notificationManager.createNotificationChannel(channel)
		}

		Flowables
				.combineLatest(processor, flowableGetString)
				.throttleLatest(500, TimeUnit.MILLISECONDS, Schedulers.computation())
				.observeOn(Schedulers.computation())
				.subscribe(
						{
							val (downloads, getString) = it
							updateNotifications(downloads, getString)
						},
						{ CrashInDebug.with(TAG, it) }).addTo(disposables)

		Log.d(TAG, "Created.")
	}

	fun destroy() {
		disposables.dispose()
	}

	fun updateNotifications(downloads: Collection<FileDownloads.Info>) {
		processor.onNext(downloads)
	}

	private fun updateNotifications(downloads: Collection<FileDownloads.Info>, getString: (Int) -> String) {
		val currentNotifications = downloads.map { createNotificationData(it) }

		// Diffs by notificationId. Removed downloads are cancelled, and only updated or new ones
		// are posted again. Unchanged entries are not re-posted.
		val result = shownNotifications.diff(
				currentNotifications, { it.notificationId })

		for (removedItem in result.removedItems) {
			notificationManager.cancel(getNotificationTag(), removedItem.notificationId)
		}

		val changedItems = result.updatedItems + result.addedItems
		shownNotifications = result.unchangedItems + changedItems
		for (notificationData in changedItems) {
			notify(application, notificationManager, getString, branding, useCaseFileDownloadCanceledIntentCreator, notificationData)
		}
	}

	private fun createNotificationData(info: FileDownloads.Info): NotificationData {
		// Reuses the avatar and name from the shown entry. This avoids looking up the conversation
		// and decoding bitmaps again on every pass.
		val (avatar, name) = shownNotifications.firstOrNull { it.infoId == info.id }?.let {
			it.senderAvatar to it.senderName
		} ?: imData
				.getConversation(info.conversationId)
				?.let { conversation -> getAvatarAndDisplayName(application, getString, conversation, xmppBuddies) }
				?: run {
					Log.w(TAG, "No conversation for ${info.conversationId}")
					// A conversation that can't be found gives no avatar and an empty sender name.
					null to ""
				}

		return NotificationData(
				notificationId = info.id,
				infoId = info.id,
				file = info.fileName,
				conversationId = info.conversationId,
				senderName = name,
				failReason = info.failReason,
				inProgress = !info.failed
		).apply {
			// Set outside the constructor, so the bitmap is excluded from the data class equals,
			// hashCode and copy.
			senderAvatar = avatar
		}
	}

	data class NotificationData(val notificationId: Int,
								val infoId: Int,
								val file: String,
								val conversationId: ConversationId,
								val senderName: String,
								val failReason: String?,
								val inProgress: Boolean) {
		var senderAvatar: Bitmap? = null
	}
}
