package com.lanvino.common.util

import android.content.Context
import android.database.Cursor
import java.text.Normalizer

object Utils {
    object Text {
        /** "Héllo Zoë" gives "Hello Zoe"; text without accents, such as "김민수", stays as it was. */
        fun stripAccents(s: String) =
            Normalizer.normalize(Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), ""), Normalizer.Form.NFC)
    }
}

object AndroidUtils {
    fun convertDpsToPixels(context: Context, dps: Int) = dps * context.resources.displayMetrics.density
}

object SipAddressUtils {
    /** "alice@example.com" gives "alice". */
    fun removeDomain(address: String) = address.substringBefore('@')
}

/** Runs action on each row from the first. */
inline fun Cursor.forEach(action: (Cursor) -> Unit) {
    if (moveToFirst()) do action(this) while (moveToNext())
}
