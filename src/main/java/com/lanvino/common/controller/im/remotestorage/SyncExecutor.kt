/*
 * Pulls a page of a one-on-one conversation's remote sync history and merges it into ImData.
 * fetchMoreMessages resolves the registered SDK account and the peer's address, fetches the page
 * and passes each item to store. store inserts messages whose stanza id is not yet known, or
 * raises the status of ones already stored.
 */
package com.lanvino.common.controller.im.remotestorage

import com.counterpath.sdk.RemoteSyncApi
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.util.Log

/** Stores the part of a conversation's remote sync history that is not stored yet. */
class SyncExecutor(private val imData: ImData) {

    /**
     * Returns without fetching, and without marking history complete, if the conversation is
     * deleted and includeDeleted is false, if no registered account matches, or if the remote key
     * gives no address.
     */
    fun fetchMoreMessages(item: ImConversationData, offset: Int, count: Int, includeDeleted: Boolean) {
        if (item.isDeleted && !includeDeleted) return
        val account = XmppRemoteSync.sdkAccountOf(item.accountId) ?: return
        val items = RemoteSyncApi.get(account).fetchConversation(BuddyKeyUtils.getImAdressFromNewBuddyKey(item.remoteKey) ?: return, offset, count)
        for (syncItem in items) {
            // A refused item is skipped, and the rest of the page is still stored.
            try {
                store(item, syncItem)
            } catch (e: IllegalStateException) {
                // parseImItemType and mapSyncTypeToChatType refuse items that are not IMs
                Log.w("SyncExecutor", e.message)
            }
        }
        // With a count of 50 and 12 items returned, the history is marked complete; a full page of
        // 50 does not mark it.
        if (items.size < count) imData.setHistoryComplete(ConversationId.OneOnOneId(item.id))
    }

    private fun store(conversation: ImConversationData, syncItem: RemoteSyncItem) {
        if (mapSyncTypeToChatType(syncItem).typeId != conversation.type || createBuddyKeyFromItem(syncItem) != conversation.remoteKey) return
        val status = getImStatus(syncItem)
        val stored = imData.getMessageByExternalId(syncItem.stanzaId)
        // The direction must match as well: an incoming 10 does not replace an outgoing 6,
        // although 10 is larger.
        if (stored == null) {
            imData.addMessageBlocking(InstantMessageData.InstantMessageDataBuilder().setConversationId(conversation.id)
                .setRemoteAddress(parseRemoteAdr(syncItem)).setStatus(status).setMessage(syncItem.content).setExternalId(syncItem.stanzaId)
                .setTime(syncItem.clientTimestamp).setModTime(syncItem.clientTimestamp).setXmppThreadId(syncItem.threadId)
                .createInstantMessageData().apply { uniqueID = syncItem.stanzaId + ":" + syncItem.threadId })
        } else if (stored.status < status && stored.isIncoming == MessageStatus.isIncoming(status)) {
            // only a later state is taken over (delivered -> seen, unread -> read)
            imData.updateMessage(stored.apply { this.status = status })
        }
    }
}
