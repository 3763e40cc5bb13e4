/*
 * A GUI element that may sit under a parent element, or under none when parent is null.
 */
package com.lanvino.common.controller.settings.gui

interface IGuiElement {
    val parent: IGuiElement?
}
