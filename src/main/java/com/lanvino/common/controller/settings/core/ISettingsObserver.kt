package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting

interface ISettingsObserver {
    /**
     * Called on the thread that changed them, with the changed settings this observer watches.
     */
    fun onSettingsChanged(changedSettings: MutableSet<ESetting>)
}
