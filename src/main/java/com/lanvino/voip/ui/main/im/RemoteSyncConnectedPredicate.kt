/*
 * Passes only ERemoteSyncState.Connected, letting an Rx filter keep just emissions of the
 * connected state.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.remotesync.ERemoteSyncState

import io.reactivex.functions.Predicate

object RemoteSyncConnectedPredicate : Predicate<ERemoteSyncState> {
    override fun test(state: ERemoteSyncState): Boolean {
        return state == ERemoteSyncState.Connected
    }
}
