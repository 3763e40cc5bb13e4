/*
 * Holds the current push-to-talk session in a BehaviorSubject that starts at None, so a new
 * subscriber gets the current state at once.
 */
package com.lanvino.common.pushtotalk

import io.reactivex.subjects.BehaviorSubject

/** The PTT session: none, or one ongoing on a channel. */
class PttConversations {
    sealed class PttSession {
        object None : PttSession()
        sealed class Some(val channel: PttChannel) : PttSession() {
            class Ongoing(channel: PttChannel) : Some(channel)
        }
    }

    val sessionObservable = BehaviorSubject.createDefault<PttSession>(PttSession.None)

    fun startSession(channel: PttChannel) {
        // Ending first emits None, so subscribers see the old session end before the new one
        // begins.
        endSession()
        sessionObservable.onNext(PttSession.Some.Ongoing(channel))
    }

    fun endSession() = sessionObservable.onNext(PttSession.None)
}
