/*
 * Receives real setting changes from Settings.set as a one-element set.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting

interface ISettingsObserver {
    fun onSettingsChanged(changedSettings: MutableSet<ESetting>)
}
