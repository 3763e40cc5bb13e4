package com.lanvino.common.controller.im

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * Whether the peer of a conversation is typing, as the SDK last reported it.
 */
class IsComposingSource {
    private val subjects = ConcurrentHashMap<ConversationId, BehaviorSubject<Boolean>>()

    fun setIsComposing(id: ConversationId, isComposing: Boolean) {
        subject(id).onNext(isComposing)
    }

    fun isComposing(id: ConversationId): Boolean = subject(id).value ?: false

    /** The current state first, then every change. */
    fun isComposingObservable(id: ConversationId): Observable<Boolean> = subject(id).distinctUntilChanged()

    private fun subject(id: ConversationId) = subjects.getOrPut(id) { BehaviorSubject.createDefault(false) }
}
