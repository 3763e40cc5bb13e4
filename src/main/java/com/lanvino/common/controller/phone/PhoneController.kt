/*
 * Adds a call handler to each SipStackManager the flowable emits. When any call ends, the handler
 * increments the missed count if the call was unanswered, then notifies the weakly held observers.
 * The count lives in a BehaviorSubject that starts at 0.
 */
package com.lanvino.common.controller.phone

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipCall
import com.counterpath.sdk.handler.SipAccountHandler
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.WeakObservable
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/** Follows the SIP calls: an unanswered one that ends is missed; observers hear of every call that ends. */
class PhoneController(sipStackManagers: Flowable<SipStackManager>) : WeakObservable<PhoneController.IGenericAnalyticsObserver>() {
    interface IGenericAnalyticsObserver {
        fun onCallEnded()
    }

    private val missed = BehaviorSubject.createDefault(0)
    val missedCallCountObservable = missed.distinctUntilChanged()

    init {
        sipStackManagers.subscribe {
            it.addCallHandler(object : SipAccountHandler {
                override fun onCallEnded(account: SipAccount, call: SipCall) {
                    // The lock makes the read and increment atomic with respect to
                    // clearMissedCalls and to other call ends, so two unanswered ends add 2.
                    if (!call.wasAnswered()) synchronized(missed) { missed.onNext(missed.value!! + 1) }
                    notifyObservers { o -> o.onCallEnded() }
                }
            })
        }
    }

    fun clearMissedCalls() = synchronized(missed) { missed.onNext(0) }
}
