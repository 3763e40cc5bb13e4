package com.lanvino.common.controller.im.remotestorage

import com.counterpath.sdk.RemoteSyncApi
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.util.Log

private const val TAG = "SyncExecutor"

/**
 * Fetches a conversation's history from the remote sync server and stores what is not stored yet.
 *
 * @param sdkAccountOf the SDK account of a local account's user@domain, null when it is not
 * registered.
 */
class SyncExecutor(
    private val imData: ImData,
    private val sdkAccountOf: (String) -> XmppAccount?
) {

    fun fetchMoreMessages(item: ImConversationData, offset: Int, count: Int, includeDeleted: Boolean) {
        if (item.isDeleted && !includeDeleted) return
        val account = sdkAccountOf(item.accountId) ?: run {
            Log.w(TAG, "No registered account ${item.accountId}")
            return
        }
        val peer = BuddyKeyUtils.getImAdressFromNewBuddyKey(item.remoteKey) ?: return
        val items = RemoteSyncApi.get(account).fetchConversation(peer, offset, count)
        Log.d(TAG, "Fetched ${items.size} items for conversation ${item.id} from offset $offset")
        for (syncItem in items) {
            try {
                store(item, syncItem)
            } catch (e: IllegalStateException) {
                // parseImItemType and mapSyncTypeToChatType refuse items that are not IMs
                Log.w(TAG, "Skipped: ${e.message}")
            }
        }
        if (items.size < count) {
            imData.setHistoryComplete(ConversationId.OneOnOneId(item.id))
        }
    }

    private fun store(conversation: ImConversationData, syncItem: RemoteSyncItem) {
        if (mapSyncTypeToChatType(syncItem).typeId != conversation.type) return
        if (createBuddyKeyFromItem(syncItem) != conversation.remoteKey) return

        val status = getImStatus(syncItem)
        val stored = imData.getMessageByExternalId(syncItem.stanzaId)
        if (stored != null) {
            // Only a later state is taken over (e.g. delivered -> seen, unread -> read)
            if (stored.status < status && stored.isIncoming == MessageStatus.isIncoming(status)) {
                stored.status = status
                imData.updateMessage(stored)
            }
            return
        }
        val message = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(conversation.id)
            .setRemoteAddress(parseRemoteAdr(syncItem))
            .setStatus(status)
            .setMessage(syncItem.content)
            .setExternalId(syncItem.stanzaId)
            .setTime(syncItem.clientTimestamp)
            .setModTime(syncItem.clientTimestamp)
            .setXmppThreadId(syncItem.threadId)
            .createInstantMessageData()
        message.uniqueID = syncItem.stanzaId + ":" + syncItem.threadId
        imData.addMessageBlocking(message)
    }
}
