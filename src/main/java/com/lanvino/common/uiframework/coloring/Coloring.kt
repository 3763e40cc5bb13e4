package com.lanvino.common.uiframework.coloring

import android.graphics.Color

object Coloring {

    /**
     * Black or white, whichever reads better on the given background (by its luminance).
     */
    fun getContrastColor(color: Int): Int {
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }

    /**
     * Decodes "#RRGGBB", "#AARRGGBB" or the same without '#'; anything else gives black.
     */
    fun decodeColor(s: String): Int {
        val hex = s.trim().removePrefix("#")
        return try {
            when (hex.length) {
                6 -> Color.BLACK or hex.toLong(16).toInt()
                8 -> hex.toLong(16).toInt()
                else -> Color.BLACK
            }
        } catch (e: NumberFormatException) {
            Color.BLACK
        }
    }
}
