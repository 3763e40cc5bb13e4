package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** Decides which conversations a sync executor handles. */
fun interface AcceptSyncItemVisitor {
    fun accept(item: ImConversationData): Boolean
}
