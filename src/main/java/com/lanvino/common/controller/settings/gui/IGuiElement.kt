package com.lanvino.common.controller.settings.gui

/**
 * An element of the settings GUI, placed under its parent (null for a top-level element).
 */
interface IGuiElement {
    val parent: IGuiElement?
}
