/*
 * Passes any error to CrashInDebug, tagged with the coordinator screen's name.
 */
package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object TabletCoordinatorScreenOnStartErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with("TabletCoordinatorScreen", e)
    }
}
