package com.lanvino.common.controller.im

import java.util.concurrent.ConcurrentHashMap

/** Whether the peer of a conversation is typing, as the SDK last reported it. */
class IsComposingSource {
    private val composing = ConcurrentHashMap.newKeySet<ConversationId>()

    fun setIsComposing(id: ConversationId, isComposing: Boolean) {
        if (isComposing) composing += id else composing -= id
    }

    fun isComposing(id: ConversationId) = id in composing
}
