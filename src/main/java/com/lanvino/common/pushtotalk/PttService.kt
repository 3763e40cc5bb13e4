package com.lanvino.common.pushtotalk

/**
 * Keeps PTT sessions alive while the app runs; when it stops, any ongoing session ends.
 */
class PttService(private val pttConversations: PttConversations) {

    fun stop() {
        pttConversations.endSession()
    }
}
