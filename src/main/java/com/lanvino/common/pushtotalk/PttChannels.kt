package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.EnumSet

private const val DISABLED_SUFFIX = ":disabled"

/**
 * The PTT channels of the PttChannels setting (comma-separated names, ":disabled" marking a
 * disabled one). Which are pinned is kept in the PttPinnedChannels setting, so it survives restarts.
 */
class PttChannels(private val settings: Settings) : ISettingsObserver {

    private val channels = BehaviorSubject.createDefault(readChannels())

    /**
     * The current list first, then the new list on every change.
     */
    val allChannelsObservable: Observable<List<PttChannel>> = channels.hide()

    init {
        settings.attachWeakObserver(this, EnumSet.of(ESetting.PttChannels, ESetting.PttPinnedChannels))
    }

    @Synchronized
    fun togglePinnedState(channel: PttChannel) {
        val pinned = readList(ESetting.PttPinnedChannels).toMutableList()
        if (!pinned.remove(channel.name)) pinned.add(channel.name)
        settings.set(ESetting.PttPinnedChannels, pinned.joinToString(","))
        // Settings observers may not be told of our own change; the list is emitted here anyway.
        channels.onNext(readChannels())
    }

    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        val newList = readChannels()
        if (newList != channels.value) channels.onNext(newList)
    }

    private fun readChannels(): List<PttChannel> {
        val pinned = readList(ESetting.PttPinnedChannels).toSet()
        return readList(ESetting.PttChannels).map { entry ->
            val enabled = !entry.endsWith(DISABLED_SUFFIX)
            val name = entry.removeSuffix(DISABLED_SUFFIX).trim()
            PttChannel(name, enabled, name in pinned)
        }
    }

    private fun readList(setting: ESetting): List<String> =
        settings.getStr(setting).split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
