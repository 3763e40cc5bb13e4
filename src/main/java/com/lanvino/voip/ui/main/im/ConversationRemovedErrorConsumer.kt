/*
 * Error handler for the conversation-removed stream: it logs the throwable under the ConvPresenter
 * tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal object ConversationRemovedErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) = Log.e("ConvPresenter", "Conversation removed stream failed", e)
}
