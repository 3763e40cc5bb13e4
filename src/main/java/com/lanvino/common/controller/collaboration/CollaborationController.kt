package com.lanvino.common.controller.collaboration

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

private const val TAG = "CollaborationController"

/**
 * Conferences (collaboration rooms) that messages invite to: a conference invite is a message
 * whose whole text is a conference link, e.g. "https://conf.example.com/collab/room42". Joining
 * opens the link in the app that handles it.
 */
class CollaborationController(private val context: Context) {

    fun joinConference(conference: String) {
        val link = conference.trim()
        if (!isConferenceLink(link)) {
            CrashInDebug.with(TAG, "Not a conference link: $conference")
            return
        }
        Log.i(TAG, "Joining conference $link")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            CrashInDebug.with(TAG, e)
        }
    }

    companion object {
        private val CONFERENCE_LINK = Regex("^https?://[^\\s/]+/collab/[^\\s]+$")

        fun isConferenceLink(text: String): Boolean = CONFERENCE_LINK.matches(text.trim())
    }
}
