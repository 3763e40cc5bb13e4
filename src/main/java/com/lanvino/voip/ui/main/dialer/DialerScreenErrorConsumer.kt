/*
 * Error consumer for RxJava streams that hands each throwable to CrashInDebug under the
 * DialerScreen tag.
 */
package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object DialerScreenErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with("DialerScreen", e)
    }
}
