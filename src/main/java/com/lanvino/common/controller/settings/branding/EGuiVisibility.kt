/*
 * A GUI element's visibility, stored by name in GuiVisibilityStore.
 */
package com.lanvino.common.controller.settings.branding

enum class EGuiVisibility {
    Visible, Hidden
}
