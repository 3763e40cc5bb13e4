/*
 * Logs errors from the XMPP sync state stream under the ConvPresenter tag without rethrowing them.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

object XmppSyncErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("ConvPresenter", "Error on xmpp sync state stream", e)
    }
}
