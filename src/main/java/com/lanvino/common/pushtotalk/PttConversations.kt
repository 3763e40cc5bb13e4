package com.lanvino.common.pushtotalk

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The PTT session: none, or one ongoing on a channel.
 */
class PttConversations {

    sealed class PttSession {
        object None : PttSession()

        sealed class Some(val channel: PttChannel) : PttSession() {
            class Ongoing(channel: PttChannel) : Some(channel)
        }
    }

    private val session = BehaviorSubject.createDefault<PttSession>(PttSession.None)

    /**
     * The current session first, then every change.
     */
    val sessionObservable: Observable<PttSession> = session.hide()

    val currentSession: PttSession
        get() = session.value ?: PttSession.None

    /**
     * Starts a session on the channel, ending any other one first.
     */
    @Synchronized
    fun startSession(channel: PttChannel) {
        val current = currentSession
        if (current is PttSession.Some && current.channel == channel) return
        if (current is PttSession.Some) session.onNext(PttSession.None)
        session.onNext(PttSession.Some.Ongoing(channel))
    }

    @Synchronized
    fun endSession() {
        if (currentSession !is PttSession.None) session.onNext(PttSession.None)
    }
}
