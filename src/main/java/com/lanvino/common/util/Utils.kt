package com.lanvino.common.util

import java.text.Normalizer

object Utils {

    object Text {
        private val combiningMarks = Regex("\\p{Mn}+")

        /**
         * "Héllo Zoë" gives "Hello Zoe": letters are decomposed and their accent marks dropped.
         */
        fun stripAccents(s: String): String =
            combiningMarks.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")
    }
}
