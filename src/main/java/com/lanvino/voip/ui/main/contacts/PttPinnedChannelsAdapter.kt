/*
 * Shows the pinned push-to-talk channels as square tiles and keeps them current from the channel
 * store. onStart subscribes to every channel update, keeps only the pinned ones, and swaps in the
 * new list on the main thread. Each ViewHolder remembers the channel it last showed. Its star and
 * tile clicks act on that channel: the star toggles the pin and the tile opens the channel's UI. A
 * disabled channel gets a toast and a log line instead. Updates continue until the caller clears
 * the CompositeDisposable passed to onStart.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

private const val TAG = "PttPinnedChannelsAdapter"

class PttPinnedChannelsAdapter(
    private val openUIForChannel: (PttChannel) -> Unit,
    private val toast: (String) -> Unit,
    private val pttChannels: PttChannels,
) :
    RecyclerView.Adapter<PttPinnedChannelsAdapter.ViewHolder>() {

    /**
     * Pinned channels in display order, replaced whole on each emission; empty, so zero items,
     * until onStart first delivers.
     */
    private var list = emptyList<PttChannel>()
    /**
     * Measured once on the first holder creation and reused for every later holder, so new tiles
     * keep the first width even if the parent is resized.
     */
    private var recyclerWidth: Int? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            inflateForRecycler(parent, R.layout.ptt_channels_pinned_channel_item)
        // Square items: about 3.4 per list width, or 2.4 when that would be under 80dp; 8dp end margin.
        if (recyclerWidth == null) {
            recyclerWidth = parent.width
            // A parent that has not been laid out yet reports width 0, so the screen width is used
            // instead.
            if (recyclerWidth == 0) {
                recyclerWidth = parent.context.resources.displayMetrics.widthPixels
            }
        }
        val minItemSize = AndroidUtils.convertDpsToPixels(parent.context, 80)
        // Example at density 3 (80dp = 240px): width 1080 gives 317.6px, which is kept; width 720
        // gives 211.8px, under 240, so 720 / 2.4 = 300px is used.
        var itemSize = recyclerWidth!! / 3.40
        if (itemSize < minItemSize) {
            itemSize = recyclerWidth!! / 2.40
        }
        val margin = AndroidUtils.convertDpsToPixels(parent.context, 8)
        // toInt truncates, so 317.6 becomes a 317px square.
        val parentLps = ViewGroup.MarginLayoutParams(itemSize.toInt(), itemSize.toInt())
        parentLps.marginEnd = margin.toInt()
        view.layoutParams = parentLps

        val holder = ViewHolder(view)

        // Listeners are set once per holder and read holder.pttChannel at click time, so they
        // follow rebinding; that lateinit field is set only in bind.
        holder.pinStar.onClick {
            pinChannelClick(holder.pinStar.context, holder.pttChannel)
        }

        view.onClick {
            handleClick(holder.pinStar.context, holder.pttChannel)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(list[position])

    fun onStart(startStopDisposables: CompositeDisposable) {
        // Each emission carries all channels; filtering here means the adapter only ever holds
        // pinned ones.
        pttChannels.allChannelsObservable
            .map { channels -> channels.filter { it.pinned } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ newList ->
                list = newList
                // Every row is rebound on each update, with no item-level diffing.
                notifyDataSetChanged()
            }, {
                // An error ends this subscription; the list keeps its last contents until onStart
                // is called again.
                Log.d(TAG, it.message)
            })
            .addTo(startStopDisposables)
    }

    private fun pinChannelClick(context: Context, pttChannel: PttChannel) {
        if (pttChannel.enabled) {
            // The tile changes only when allChannelsObservable emits afterwards; the pinned filter
            // in onStart then drops an unpinned channel.
            pttChannels.togglePinnedState(pttChannel)
        } else {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Clicked on disabled channel.")
        }
    }

    private fun handleClick(context: Context, channel: PttChannel) {
        if (channel.enabled) {
            openUIForChannel(channel)
        } else {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Clicked on disabled channel.")
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textViewId: TextView = itemView.findViewById(R.id.ptt_channel_id)
        val pinStar: ImageView = itemView.findViewById(R.id.ptt_channel_pin_star)
        lateinit var pttChannel: PttChannel

        /**
         * Enabled decides the background and text colours; a disabled channel always gets the
         * disabled star, whatever its pinned flag.
         */
        fun bind(channel: PttChannel) {
            pttChannel = channel
            textViewId.text = channel.name

            itemView.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (channel.enabled) R.color.ptt_channel_pinned_background else R.color.ptt_tile_background_disabled
                )
            )

            textViewId.setTextColor(
                ContextCompat.getColor(
                    textViewId.context,
                    if (channel.enabled) R.color.ptt_channel_text_dark else R.color.ptt_channel_grid_text_disabled
                )
            )

            pinStar.setImageResource(
                if (channel.enabled) {
                    if (channel.pinned) R.drawable.ic_ptt_pin_star else R.drawable.ic_ptt_pin_star_border
                } else {
                    R.drawable.ic_ptt_pin_star_disabled
                }
            )
        }
    }
}
