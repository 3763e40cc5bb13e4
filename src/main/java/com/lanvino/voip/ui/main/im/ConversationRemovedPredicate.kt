/*
 * Passes a removed conversation only when its id equals the id of the presenter's current
 * conversation; with none loaded, the compared id is null.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

import io.reactivex.functions.Predicate

internal class ConversationRemovedPredicate(private val consumer: InitConversationConsumer) : Predicate<ImConversationData> {
    override fun test(removed: ImConversationData) = removed.id == consumer.presenter.imConversationData?.id
}
