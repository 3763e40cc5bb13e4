/*
 * Typed read access to settings keyed by T, such as ESetting.
 */
package com.lanvino.common.controller.settings

interface ISettingsReader<T> {
    fun getBool(setting: T): Boolean
    fun getStr(setting: T): String
    fun getInt(setting: T): Int
}
