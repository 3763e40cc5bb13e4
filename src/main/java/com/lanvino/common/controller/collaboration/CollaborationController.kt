/*
 * Recognises messages whose whole text is a conference link and opens that link in whatever app
 * handles it. Both methods trim the text first, so surrounding spaces do not matter. When no app
 * can open the link, the failure is only logged.
 */
package com.lanvino.common.controller.collaboration

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanvino.common.util.Log

/** Conferences a message invites to: its whole text is a conference link, e.g. "https://conf.example.com/collab/room42". */
class CollaborationController(private val context: Context) {

    fun joinConference(conference: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(conference.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w("CollaborationController", "No app opens $conference")
        }
    }

    companion object {
        /**
         * Needs http or https, a host with no slash or space, then "/collab/" and at least one
         * more non-space character up to the end. So a link ending right after "/collab/" does not
         * match.
         */
        private val CONFERENCE_LINK = Regex("^https?://[^\\s/]+/collab/\\S+$")

        fun isConferenceLink(text: String) = CONFERENCE_LINK.matches(text.trim())
    }
}
