/*
 * Error handler for forwarding into a new group chat: it logs the throwable under the
 * ConvPresenter tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal object ForwardGroupChatError : Consumer<Throwable> {
    override fun accept(e: Throwable) = Log.e("ConvPresenter", "Forwarding to a new group chat failed", e)
}
