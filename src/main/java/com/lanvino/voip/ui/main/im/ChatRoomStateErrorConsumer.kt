/*
 * Logs failures of the chat-room state stream under the ConvPresenter tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal object ChatRoomStateErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) = Log.e("ConvPresenter", "Chat room state stream failed", e)
}
