package com.lanvino.voip.ui.main.contacts

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.voip.R
import io.reactivex.disposables.CompositeDisposable

/**
 * The PTT tab: the pinned channels in a horizontal list. Opening a channel starts a PTT session on
 * it, shown in a dialog until the user ends it.
 */
class PttTabContent(private val activity: AppCompatActivity) : ContactsTabContent {

    override val view: View = activity.layoutInflater.inflate(R.layout.ptt_tab, null)

    private val recycler: RecyclerView = view.findViewById(R.id.ptt_pinned_recycler)
    private val emptyText: TextView = view.findViewById(R.id.ptt_empty_text)
    private val startStopDisposables = CompositeDisposable()

    private val adapter = PttPinnedChannelsAdapter(
        ::openUIForChannel,
        { text -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() },
        BriaGraph.pttChannels,
    )

    init {
        recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = adapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                emptyText.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }
        })
    }

    override fun onStart() {
        adapter.onStart(startStopDisposables)
    }

    override fun onStop() {
        startStopDisposables.clear()
    }

    private fun openUIForChannel(channel: PttChannel) {
        val conversations = BriaGraph.pttConversations
        conversations.startSession(channel)
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.tPttSessionOnChannel, channel.name))
            .setPositiveButton(R.string.tPttEndSession, null)
            .setOnDismissListener { conversations.endSession() }
            .show()
    }
}
