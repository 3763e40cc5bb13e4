package com.lanvino.common.util.im

object SdkStringCutter {
    /** The first max characters of s, one fewer rather than split a surrogate pair. */
    fun truncate(s: String, max: Int) =
        if (s.length <= max) s else s.substring(0, if (max > 0 && s[max - 1].isHighSurrogate()) max - 1 else max)
}
