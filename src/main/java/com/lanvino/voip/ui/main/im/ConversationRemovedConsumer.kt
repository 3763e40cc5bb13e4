package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * The shown conversation was removed, so the screen is left.
 */
internal class ConversationRemovedConsumer(private val consumer: InitConversationConsumer) : Consumer<ImConversationData> {
    override fun accept(removed: ImConversationData) {
        AndroidSchedulers.mainThread().scheduleDirect { consumer.presenter.cleanAndGoUp() }
    }
}
