package com.lanvino.common.util

import android.database.Cursor

/**
 * Runs action once per row, from the first row on; the cursor is left after the last row.
 */
inline fun Cursor.forEach(action: (Cursor) -> Unit) {
    if (!moveToFirst()) return
    do {
        action(this)
    } while (moveToNext())
}
