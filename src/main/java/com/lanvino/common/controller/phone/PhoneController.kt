package com.lanvino.common.controller.phone

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipCall
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.WeakObservable

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Follows the calls of the registered SIP accounts, once the SipStackManager exists: an incoming
 * call that ends unanswered is a missed call; every call that ends is told to the
 * IGenericAnalyticsObserver observers (held weakly).
 */
class PhoneController(sipStackManagerFlowable: Flowable<SipStackManager>) : IObservable<PhoneController.IGenericAnalyticsObserver> {

    interface IGenericAnalyticsObserver {
        fun onCallEnded()
    }

    private val analyticsObservers = WeakObservable<IGenericAnalyticsObserver>()
    private val missedCallCount = BehaviorSubject.createDefault(0)

    /**
     * The number of missed calls since the last clearMissedCalls: the current count first, then
     * each change.
     */
    val missedCallCountObservable: Observable<Int> = missedCallCount.distinctUntilChanged()

    private val callHandler = object : SipAccountHandler {
        override fun onIncomingCall(account: SipAccount, call: SipCall) {
            Log.d(TAG, "Incoming call from ${call.remoteAddress} to ${account.userAtDomain}")
        }

        override fun onCallEnded(account: SipAccount, call: SipCall) {
            Log.d(TAG, "Call ended: $call, answered: ${call.wasAnswered()}")
            if (call.isIncoming && !call.wasAnswered()) {
                synchronized(missedCallCount) { missedCallCount.onNext(missedCallCount.value!! + 1) }
            }
            analyticsObservers.notifyObservers { it.onCallEnded() }
        }
    }

    private val sipStackDisposable: Disposable = sipStackManagerFlowable.subscribe(
            { it.addCallHandler(callHandler) }, { CrashInDebug.with(TAG, it) })

    fun clearMissedCalls() {
        synchronized(missedCallCount) { missedCallCount.onNext(0) }
    }

    override fun attachWeakObserver(observer: IGenericAnalyticsObserver) {
        analyticsObservers.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IGenericAnalyticsObserver) {
        analyticsObservers.detachObserver(observer)
    }

    companion object {
        private const val TAG = "PhoneController"
    }
}
