/*
 * Shows the pinned push-to-talk channels in a horizontal RecyclerView. The adapter gets three
 * things: a click handler that opens a channel, a message sink that shows a short Toast, and
 * BriaGraph.pttChannels. Its subscriptions are added to disposables in onStart. onStop clears
 * them, which leaves the CompositeDisposable usable for the next start.
 */
package com.lanvino.voip.ui.main.contacts

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.IScreen
import io.reactivex.disposables.CompositeDisposable

/** The PTT tab: the pinned channels in a row; an opened channel has a PTT session until its dialog closes. */
class PttTabContent(private val activity: AppCompatActivity) : IScreen {
    private val disposables = CompositeDisposable()
    private val adapter = PttPinnedChannelsAdapter(::openUIForChannel,
        { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }, BriaGraph.pttChannels)
    override val view = RecyclerView(activity).also {
        it.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        it.adapter = adapter
    }

    override fun onStart() = adapter.onStart(disposables)

    override fun onStop() = disposables.clear()

    private fun openUIForChannel(channel: PttChannel) {
        // The session starts before the dialog shows and ends in the dismiss listener, which runs
        // however the dialog closes: the button, back, or a tap outside.
        BriaGraph.pttConversations.startSession(channel)
        AlertDialog.Builder(activity).setTitle(activity.getString(R.string.tPttSessionOnChannel, channel.name))
            .setPositiveButton(R.string.tPttEndSession, null)
            .setOnDismissListener { BriaGraph.pttConversations.endSession() }.show()
    }
}
