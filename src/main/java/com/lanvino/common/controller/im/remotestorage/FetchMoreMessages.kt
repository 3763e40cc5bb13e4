/*
 * Requests a paged fetch of messages for one conversation. execute forwards the conversation,
 * offset, count and includeDeleted flag to the executor's fetchMoreMessages, and shouldHandle lets
 * the visitor decide by the conversation alone.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class FetchMoreMessages(
    val item: ImConversationData,
    val offset: Int,
    val count: Int,
    val includeDeleted: Boolean = false
) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.fetchMoreMessages(item, offset, count, includeDeleted)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor) = visitor.accept(item)
}
