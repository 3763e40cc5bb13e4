/*
 * Keeps one Android notification per file download in step with the latest collection of download
 * infos. Callers push collections through the public updateNotifications into a processor. That
 * processor is combined with the latest string lookup and throttled, and each pass is handled on
 * the computation scheduler. Each pass diffs the new notification data against shownNotifications
 * by id, cancels the removed entries and posts the added and updated ones through notify. Sender
 * avatar and name are resolved from the conversation once per download and then reused from
 * shownNotifications, and destroy ends the subscription.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.fileupload.UseCaseFileDownloadCanceled
import com.lanvino.common.modules.ModuleClassFinder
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

class NotificationFileDownload(private val application: Application,
							   private val notificationManager: NotificationManagerCompat,
							   private val notificationChannelGroups: NotificationChannelGroups,
							   private val getString: (Int) -> String,
							   flowableGetString: Flowable<((Int) -> String)>,
							   private val branding: Branding,
							   private val xmppBuddies: XmppBuddies,
							   private val imData: ImData,
							   private val useCaseFileDownloadCanceledIntentCreator: UseCaseFileDownloadCanceled.IntentCreator) {

	/**
	 * Holds the single processing subscription; once destroy disposes it, later
	 * updateNotifications calls no longer change any notification.
	 */
	private var disposables = CompositeDisposable()
	/**
	 * Last set of posted notifications; written only at the end of each pass and read by
	 * createNotificationData to reuse sender details.
	 */
	private var shownNotifications = emptyList<NotificationData>()

	/**
	 * Seeded with an empty list so combineLatest can emit as soon as flowableGetString does; only
	 * the newest collection is kept.
	 */
	private val processor = BehaviorProcessor.createDefault<Collection<FileDownloads.Info>>(emptyList())

	init {
		// Notification channels exist only from Android O; older versions post on the id without a
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel("file_download", getString(R.string.tNotificationChannelFileDownloads), NotificationManager.IMPORTANCE_MIN)
			channel.group = notificationChannelGroups.messaging.groupId
			notificationManager.createNotificationChannel(channel)
		}

		// Re-renders when either the downloads or the string source changes. throttleLatest lets
		// the first item through and then at most the newest one per 500 ms window, so ten updates
		// in 200 ms give two passes.
		Flowables
				.combineLatest(processor, flowableGetString)
				.throttleLatest(500, TimeUnit.MILLISECONDS, Schedulers.computation())
				.observeOn(Schedulers.computation())
				.subscribe(
						{
							// This getString shadows the constructor one and is used for
							// notification texts; createNotificationData still uses the
							// constructor lookup.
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
		// Runs before shownNotifications is reassigned, so cached sender details from the previous
		// pass are still visible.
		val currentNotifications = downloads.map { createNotificationData(it) }

		val result = shownNotifications.diff(
				currentNotifications, { it.notificationId })

		for (removedItem in result.removedItems) {
			// Tag and id must match the pair used by notify, or the notification stays visible.
			notificationManager.cancel(getNotificationTag(), removedItem.notificationId)
		}

		val changedItems = result.updatedItems + result.addedItems
		// Removed items are dropped here, so a later reappearance of the same id counts as added
		// again.
		shownNotifications = result.unchangedItems + changedItems
		for (notificationData in changedItems) {
			notify(application, notificationManager, getString, branding, useCaseFileDownloadCanceledIntentCreator, notificationData)
		}
	}

	private fun createNotificationData(info: FileDownloads.Info): NotificationData {
		// Reuses avatar and name for an already shown download to skip the conversation lookup and
		// bitmap decode; with no conversation the result is a null avatar and an empty name.
		val (avatar, name) = shownNotifications.firstOrNull { it.infoId == info.id }?.let {
			it.senderAvatar to it.senderName
		} ?: imData
				.getConversation(info.conversationId)
				?.let { conversation -> getAvatarAndDisplayName(application, getString, conversation, xmppBuddies) }
				?: run {
					Log.w(TAG, "No conversation for ${info.conversationId}")
					null to ""
				}

		// The notification id is the download id, so each download owns exactly one notification;
		// every non-failed download is shown as in progress.
		return NotificationData(
				notificationId = info.id,
				infoId = info.id,
				file = info.fileName,
				conversationId = info.conversationId,
				senderName = name,
				failReason = info.failReason,
				inProgress = !info.failed
		).apply {
			// Set outside the constructor, so the avatar takes no part in the data class equals,
			// hashCode or copy.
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

/**
 * @return avatar and name
 */
internal fun getAvatarAndDisplayName(context: Context, getString: (Int) -> String, conversation: Conversation, xmppBuddies: XmppBuddies): Pair<Bitmap?, String> = when (conversation) {
	is Conversation.OneOnOne -> when (conversation.entity.kind) {
		// With no participant key the name is empty. A known buddy gives its avatar, or the
		// default one, plus its display name, and an unknown buddy gives the default avatar and
		// the raw jid.
		ImConversationData.Kind.Xmpp -> BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(conversation.entity.participants).let { key ->
			if (key == null) {
				CrashInDebug.with(TAG, "No key for ${conversation.entity.participants}")
				null to ""
			} else {
				val buddy = xmppBuddies.getBuddy(key)
				if (buddy != null) {
					(buddy.avatarIcon
							?: BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar)) to buddy.formattedNames.getNameForDisplay()
				} else {
					BitmapFactory.decodeResource(context.resources, R.drawable.default_avatar) to key.jid.rawValue
				}
			}
		}
		// These kinds are not expected to have downloads; debug builds flag it and the result is
		// empty.
		ImConversationData.Kind.Sip, ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> {
			CrashInDebug.with(TAG, "No file download for ${conversation.entity.kind}")
			null to ""
		}
	}
	is Conversation.ChatRoom -> when (conversation.entity.kind) {
		ChatRoom.Kind.ChatRoom -> {
			null to conversation.entity.name
		}
		ChatRoom.Kind.Collab -> {
			null to getString(R.string.tCollab_AnotherConferenceTitle)
		}
		// The name is a short list of the members with the own user removed.
		ChatRoom.Kind.GroupChat -> {
			BitmapFactory.decodeResource(context.resources, R.drawable.groupchat_avatar) to
					conversation.entity.members.removeSelf().getShortParticipantList(context)
		}
	}
}

/**
 * Builds one notification for the data and posts it, replacing any earlier one with the same tag
 * and id.
 */
internal fun notify(application: Application, notificationManager: NotificationManagerCompat, getString: (Int) -> String, branding: Branding, useCaseFileDownloadCanceledIntentCreator: UseCaseFileDownloadCanceled.IntentCreator, notificationData: NotificationFileDownload.NotificationData) {
	val notificationId = notificationData.notificationId

	val builder = NotificationCompat.Builder(application, "file_download")
			.setSmallIcon(R.drawable.ic_notif_file)
			.setContentTitle(notificationData.senderName)
			.setGroup(notificationData.senderName)
			.setLargeIcon(notificationData.senderAvatar)
			.setOnlyAlertOnce(true)
			.setColor(branding.colorBrandTint.getValue())
			.apply {
				val intent = when (val conversationId = notificationData.conversationId) {
					is ConversationId.OneOnOneId -> Intent(application, ModuleClassFinder.instance.mainActivityClass).apply {
						action = "ACTION_SHOW_ONE_ON_ONE"
						putExtra("SHOW_ONE_ON_ONE_EXTRA_ID", conversationId.id)
					}
					is ConversationId.ChatRoomId -> Intent(application, ModuleClassFinder.instance.mainActivityClass).apply {
						action = "ACTION_SHOW_CHAT_ROOM"
						putExtra("SHOW_CHAT_ROOM_EXTRA_ID", conversationId.id)
					}
				}
				// Using the download id as request code keeps each download's PendingIntent
				// separate; FLAG_CANCEL_CURRENT replaces an older one with the same code.
				setContentIntent(PendingIntent.getActivity(application, notificationId, intent, FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE))
			}

	// Shows an indeterminate bar, so the progress value 0 has no effect, and ongoing keeps it from
	// being swiped away; the Cancel action broadcasts the download's infoId.
	if (notificationData.inProgress) {
		builder
				.setCategory(Notification.CATEGORY_PROGRESS)
				.setProgress(100, 0, true)
				.setOngoing(true)
				.setContentText(getString(R.string.tDownloading1).format(notificationData.file).also {
					// The same text goes into a BigTextStyle so long file names can be expanded.
					builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
				})
				.addAction(R.drawable.ic_notif_transfer_declined, getString(R.string.tCancel),
						PendingIntent.getBroadcast(application, notificationId, useCaseFileDownloadCanceledIntentCreator.createBroadcastIntent(notificationData.infoId), FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE))
	} else if (notificationData.failReason != null) {
		// Failed downloads become dismissible and disappear when tapped.
		builder
				.setOngoing(false)
				.setAutoCancel(true)
				.setContentText(getString(R.string.tFailedToDownload1Reason2).format(notificationData.file, notificationData.failReason).also {
					builder.setStyle(NotificationCompat.BigTextStyle().bigText(it))
				})
	} else {
		// Reached for a failed download with no reason; the notification is still posted, with
		// title and tap intent but no text.
		CrashInDebug.with(TAG, "Whoops..")
	}

	builder.build().also {
		Log.d(TAG, "Posting notification notificationId: $notificationId")
		notificationManager.notify(getNotificationTag(), notificationId, it)
	}
}

/**
 * Shared by notify and cancel so that the tag and id pairs match.
 */
internal fun getNotificationTag() = "FileDownload"
