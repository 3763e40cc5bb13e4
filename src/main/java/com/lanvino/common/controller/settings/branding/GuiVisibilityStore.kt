package com.lanvino.common.controller.settings.branding

import android.content.Context

import com.lanvino.common.controller.settings.gui.EGuiElement

/**
 * The visibility the branding gives each GUI element, kept in the SharedPreferences
 * "gui_visibilities" as element name -> EGuiVisibility name (as a provisioned device has them).
 * An element not listed there is not in the map and keeps its default.
 */
class GuiVisibilityStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val guiVisibilities: Map<EGuiElement, EGuiVisibility>
        get() = EGuiElement.values().mapNotNull { element ->
            prefs.getString(element.name, null)
                    ?.let { value -> EGuiVisibility.values().find { it.name.equals(value, ignoreCase = true) } }
                    ?.let { element to it }
        }.toMap()

    companion object {
        const val PREFS_NAME = "gui_visibilities"
    }
}
