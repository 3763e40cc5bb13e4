package com.lanvino.common.controller.settings.branding

import android.content.Context
import com.lanvino.common.controller.settings.gui.EGuiElement

/** The branding's visibility of GUI elements: SharedPreferences "gui_visibilities", element name -> EGuiVisibility name. */
class GuiVisibilityStore(context: Context) {
    private val prefs = context.getSharedPreferences("gui_visibilities", Context.MODE_PRIVATE)

    val guiVisibilities
        get() = EGuiElement.values().mapNotNull { e -> prefs.getString(e.name, null)?.let { e to EGuiVisibility.valueOf(it) } }.toMap()
}
