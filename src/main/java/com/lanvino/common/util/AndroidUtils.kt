package com.lanvino.common.util

import android.content.Context

object AndroidUtils {

    fun convertDpsToPixels(context: Context, dps: Int): Float =
        dps * context.resources.displayMetrics.density
}
