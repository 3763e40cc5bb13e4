/*
 * Parses the PttChannels setting into channels, flagging disabled and pinned ones, and republishes
 * the list whenever either setting changes through Settings.set. Pinning rewrites the comma list
 * in PttPinnedChannels, and that write triggers the refresh.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.subjects.BehaviorSubject
import java.util.EnumSet

data class PttChannel(val name: String, val enabled: Boolean, val pinned: Boolean)

/** The channels of the PttChannels setting ("a,b:disabled"); the pinned names are kept in PttPinnedChannels. */
class PttChannels(private val settings: Settings) : ISettingsObserver {
    val allChannelsObservable = BehaviorSubject.createDefault(read())

    init {
        settings.attachWeakObserver(this, EnumSet.of(ESetting.PttChannels, ESetting.PttPinnedChannels))
    }

    fun togglePinnedState(channel: PttChannel) {
        val pinned = list(ESetting.PttPinnedChannels)
        settings.set(ESetting.PttPinnedChannels, (if (channel.name in pinned) pinned - channel.name else pinned + channel.name).joinToString(","))
    }

    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) = allChannelsObservable.onNext(read())

    private fun read(): List<PttChannel> {
        val pinned = list(ESetting.PttPinnedChannels)
        // With "a, b:disabled" and pinned "b", this gives a (enabled, unpinned) and b (disabled,
        // pinned); enabled holds when no suffix was removed.
        return list(ESetting.PttChannels).map { val name = it.removeSuffix(":disabled"); PttChannel(name, name == it, name in pinned) }
    }

    /**
     * Trimming and dropping blanks make an empty setting yield no names and ignore stray commas.
     */
    private fun list(setting: ESetting) = settings.getStr(setting).split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
