package com.lanvino.common.controller.im.remotestorage

import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.GraphInstance
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executor

/** The XMPP remote sync: Connected while an XMPP account is registered; runs the queued SyncTasks in order. */
class XmppRemoteSync(private val executor: Executor, private val syncExecutor: SyncExecutor) {
    private val state = BehaviorSubject.createDefault(ERemoteSyncState.Disconnected)
    val syncStateObservable: Observable<ERemoteSyncState> = state.distinctUntilChanged()
    private val visitor = AcceptSyncItemVisitor { it.isXmpp && sdkAccountOf(it.accountId) != null }

    fun setConnected(connected: Boolean) = state.onNext(if (connected) ERemoteSyncState.Connected else ERemoteSyncState.Disconnected)

    fun queue(task: SyncTask) = executor.execute { if (task.shouldHandle(visitor)) task.execute(syncExecutor) }

    companion object {
        private val holder = GraphInstance { XmppRemoteSync(BriaGraph.executor, SyncExecutor(BriaGraph.imData)) }

        /** The instance of the current start. */
        val instance: XmppRemoteSync get() = holder.get()

        /** The SDK account of the registered XMPP account with that user@domain. */
        fun sdkAccountOf(userAtDomain: String): XmppAccount? = BriaGraph.accounts.getAccounts(AccountsFilter.XMPP)
            .firstOrNull { it.sdkXmppAccount?.userAtDomain == userAtDomain && it.state == ERegistrationState.Registered }?.sdkXmppAccount
    }
}
