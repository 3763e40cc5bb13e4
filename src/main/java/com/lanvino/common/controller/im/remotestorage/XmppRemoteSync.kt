package com.lanvino.common.controller.im.remotestorage

import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.im.GraphInstance
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executor

private const val TAG = "XmppRemoteSync"

/**
 * The XMPP remote sync: its state (Connected while an XMPP account is registered) and a queue of
 * SyncTasks run one after the other on the executor, for the conversations the visitor accepts
 * (XMPP conversations of a registered account).
 */
class XmppRemoteSync(private val executor: Executor, private val syncExecutor: SyncExecutor) {

    private val state = BehaviorSubject.createDefault(ERemoteSyncState.Disconnected)

    val syncStateObservable: Observable<ERemoteSyncState> = state.distinctUntilChanged()

    private val visitor = AcceptSyncItemVisitor { item -> item.isXmpp && sdkAccountOf(item.accountId) != null }

    fun setConnected(connected: Boolean) {
        state.onNext(if (connected) ERemoteSyncState.Connected else ERemoteSyncState.Disconnected)
    }

    fun queue(task: SyncTask) {
        executor.execute {
            try {
                if (task.shouldHandle(visitor)) task.execute(syncExecutor)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }
        }
    }

    companion object {
        private val holder = GraphInstance {
            XmppRemoteSync(BriaGraph.executor, SyncExecutor(BriaGraph.imData, ::sdkAccountOf))
        }

        /** The instance of the current start. */
        val instance: XmppRemoteSync get() = holder.get()

        /** The SDK account of the registered XMPP account with that user@domain. */
        fun sdkAccountOf(userAtDomain: String): XmppAccount? =
            BriaGraph.accounts.getAccounts(AccountsFilter.XMPP)
                .firstOrNull { it.sdkXmppAccount?.userAtDomain == userAtDomain && it.state == ERegistrationState.Registered }
                ?.sdkXmppAccount
    }
}
