package com.lanvino.common.util.im

object SdkStringCutter {
    /**
     * The first max characters of s; a surrogate pair is never split, so the result may be one
     * shorter.
     */
    fun truncate(s: String, max: Int): String {
        if (s.length <= max) return s
        val end = if (max > 0 && Character.isHighSurrogate(s[max - 1])) max - 1 else max
        return s.substring(0, end)
    }
}
