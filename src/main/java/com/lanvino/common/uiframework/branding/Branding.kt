/*
 * Reads brand colours from the settings on every call and decodes them through Coloring, where bad
 * values give black. It applies them to views as a ripple background, or as black or white
 * contrasting text.
 */
package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring

/** The brand colours, read from the settings at each use. */
class Branding(private val settings: Settings) {
    val colorBrandTint get() = PackedColor(getColor(ESetting.ColorBrandTint))

    fun getColor(setting: ESetting) = Coloring.decodeColor(settings.getStr(setting))

    fun rippleOnTouchBounded(view: View, setting: ESetting) {
        // The old background becomes the ripple's content, and the white mask bounds the ripple to
        // the view.
        view.background = RippleDrawable(ColorStateList.valueOf(getColor(setting)), view.background, ColorDrawable(Color.WHITE))
    }

    fun colorTextContrasted(textView: TextView, setting: ESetting) = textView.setTextColor(Coloring.getContrastColor(getColor(setting)))
}
