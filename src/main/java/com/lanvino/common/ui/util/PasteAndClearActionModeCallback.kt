/*
 * Adds a paste-and-clear action to an EditText's text-selection menu, which pastes the clipboard
 * text and then wipes the clipboard. onCreateActionMode picks which paste items appear from the
 * current clipboard and the FeatureFlushAfterPasted setting. onActionItemClicked handles the
 * clicks and reads the clipboard again at click time.
 */
package com.lanvino.common.ui.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class PasteAndClearActionModeCallback(
    private val editText: EditText,
    val settings: Settings,
) : ActionMode.Callback {
    private val context = editText.context
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private val pasteTextOrNull: String?
        get() = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.takeUnless { it.text.isNullOrBlank() }
            ?.let { it.text.toString() }

    /**
     * Drops the system paste item when the first clip item has no non-blank text; otherwise it
     * adds paste-and-clear only if the setting is on. It returns true in every case, so the mode
     * is always shown.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean =
        when (pasteTextOrNull) {
            null -> menu.removeItem(android.R.id.paste)
            else -> {
                if (settings.getBool(ESetting.FeatureFlushAfterPasted)) {
                    mode.menuInflater.inflate(R.menu.paste_and_clear_option, menu)
                } else Unit
            }
        }.let { true }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.paste_and_clear -> {
                val pasteText = pasteTextOrNull ?: return true

                // Selection offsets are -1 when there is no selection, and start exceeds end for a
                // backward selection, so both are clamped and then ordered: start 7, end 3
                // replaces the range 3..7.
                val start = editText.selectionStart.coerceAtLeast(0)
                val end = editText.selectionEnd.coerceAtLeast(0)

                editText.text.replace(
                    start.coerceAtMost(end), start.coerceAtLeast(end), pasteText, 0, pasteText.length
                )

                // Overwrite the clipboard so the pasted text no longer stays there
                ClipData.newPlainText(" ", " ").also { clipboard.setPrimaryClip(it) }

                // Before Android P only the overwrite with a one-space clip applies; from P on,
                // the clip is also cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip()

                true
            }

            // Nothing to paste: consume the click
            android.R.id.paste -> pasteTextOrNull == null
            else -> false
        }

    override fun onDestroyActionMode(mode: ActionMode?) = Unit
}
