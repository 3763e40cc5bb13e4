package com.lanvino.common.controller.settings

/**
 * Read access to settings of type T.
 */
interface ISettingsReader<T> {
    fun getBool(setting: T): Boolean
    fun getStr(setting: T): String
    fun getInt(setting: T): Int
}
