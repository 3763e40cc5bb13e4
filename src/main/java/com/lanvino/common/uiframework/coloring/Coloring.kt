package com.lanvino.common.uiframework.coloring

import android.graphics.Color

object Coloring {
    /** Black or white, whichever reads better on the colour. */
    fun getContrastColor(color: Int) =
        if (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 127.5) Color.BLACK else Color.WHITE

    /** "#RRGGBB" or "#AARRGGBB"; anything else gives black. */
    fun decodeColor(s: String) = runCatching { Color.parseColor(s.trim()) }.getOrDefault(Color.BLACK)
}
