package com.lanvino.common.controller.settings.core

import android.content.Context
import android.content.SharedPreferences

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

import java.util.EnumSet
import java.util.WeakHashMap

/**
 * The app's settings, kept in the SharedPreferences "settings" under each ESetting's name. A
 * setting never written reads as its default. Observers are held weakly and are told on the
 * thread of the change; a change of ProvisioningUsername is a change of owner.
 */
class Settings private constructor(private val context: Context) : ISettingsReader<ESetting> {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val observers = WeakHashMap<ISettingsObserver, Set<ESetting>>()
    private val ownerObservers = WeakHashMap<ISettingsOwnerObserver, Unit>()

    override fun getStr(setting: ESetting): String = prefs.getString(setting.name, null) ?: setting.default

    override fun getBool(setting: ESetting): Boolean = getStr(setting).trim().equals("true", ignoreCase = true)

    override fun getInt(setting: ESetting): Int = getStr(setting).trim().toIntOrNull() ?: setting.default.toIntOrNull() ?: 0

    /**
     * Null puts the setting back to its default.
     */
    fun set(setting: ESetting, value: String?) {
        val changed = synchronized(this) {
            val old = getStr(setting)
            if (value == null) prefs.edit().remove(setting.name).apply()
            else prefs.edit().putString(setting.name, value).apply()
            old != getStr(setting)
        }
        if (!changed) return
        notifyObservers(EnumSet.of(setting))
        if (setting == ESetting.ProvisioningUsername) {
            synchronized(ownerObservers) { ownerObservers.keys.toList() }.forEach { it.onOwnerChanged() }
        }
    }

    fun set(setting: ESetting, value: Boolean) = set(setting, value.toString())

    fun set(setting: ESetting, value: Int) = set(setting, value.toString())

    fun attachWeakObserver(observer: ISettingsObserver, settings: Set<ESetting>) {
        synchronized(observers) { observers[observer] = EnumSet.copyOf(settings) }
    }

    fun detachObserver(observer: ISettingsObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    fun attachWeakOwnerObserver(observer: ISettingsOwnerObserver) {
        synchronized(ownerObservers) { ownerObservers[observer] = Unit }
    }

    private fun notifyObservers(changed: Set<ESetting>) {
        val targets = synchronized(observers) { observers.entries.map { it.key to it.value } }
        for ((observer, watched) in targets) {
            val relevant = EnumSet.noneOf(ESetting::class.java)
            changed.filterTo(relevant) { it in watched }
            if (relevant.isNotEmpty()) observer.onSettingsChanged(relevant)
        }
    }

    companion object {
        const val PREFS_NAME = "settings"

        @Volatile
        private var instance: Settings? = null

        /**
         * One instance per application; another application (as in each test) gets a new one.
         */
        @JvmStatic
        fun get(context: Context): Settings {
            val appContext = context.applicationContext ?: context
            instance?.let { if (it.context === appContext) return it }
            return synchronized(this) {
                instance?.takeIf { it.context === appContext } ?: Settings(appContext).also { instance = it }
            }
        }
    }
}
