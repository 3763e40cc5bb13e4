package com.lanvino.common.controller.settings.core

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import java.util.EnumSet
import java.util.WeakHashMap

/**
 * The settings in the SharedPreferences "settings" by ESetting name (unset = default). Weak observers hear real changes
 * on the thread of set(); a change of ProvisioningUsername is a change of owner.
 */
class Settings private constructor(private val context: Context) : ISettingsReader<ESetting> {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val observers = WeakHashMap<ISettingsObserver, Set<ESetting>>()
    private val ownerObservers = WeakHashMap<ISettingsOwnerObserver, Unit>()

    override fun getStr(setting: ESetting) = prefs.getString(setting.name, null) ?: setting.default

    override fun getBool(setting: ESetting) = getStr(setting).toBoolean()

    override fun getInt(setting: ESetting) = getStr(setting).toIntOrNull() ?: 0

    /** Null puts the setting back to its default. */
    fun set(setting: ESetting, value: String?) {
        val old = getStr(setting)
        prefs.edit().putString(setting.name, value).apply()
        if (old == getStr(setting)) return
        synchronized(this) { observers.filterValues { setting in it }.keys.toList() }.forEach { it.onSettingsChanged(EnumSet.of(setting)) }
        if (setting == ESetting.ProvisioningUsername) synchronized(this) { ownerObservers.keys.toList() }.forEach { it.onOwnerChanged() }
    }

    fun set(setting: ESetting, value: Boolean) = set(setting, value.toString())

    @Synchronized
    fun attachWeakObserver(observer: ISettingsObserver, settings: Set<ESetting>) {
        observers[observer] = settings
    }

    @Synchronized
    fun attachWeakOwnerObserver(observer: ISettingsOwnerObserver) {
        ownerObservers[observer] = Unit
    }

    companion object {
        private var instance: Settings? = null

        /** One instance per application (each test has its own). */
        @Synchronized
        fun get(context: Context) = instance?.takeIf { it.context === context.applicationContext }
            ?: Settings(context.applicationContext).also { instance = it }
    }
}
