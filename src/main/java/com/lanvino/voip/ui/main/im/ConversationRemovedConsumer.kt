/*
 * Reacts to a removed conversation by making the presenter of the given InitConversationConsumer
 * clean up and go up.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

import io.reactivex.functions.Consumer

internal class ConversationRemovedConsumer(private val consumer: InitConversationConsumer) : Consumer<ImConversationData> {
    override fun accept(removed: ImConversationData) = consumer.presenter.cleanAndGoUp()
}
