package com.lanvino.voip.ui.main.contacts

import android.view.View

/**
 * What the contacts screen shows under the active tab.
 */
interface ContactsTabContent {
    val view: View
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() {}

    /**
     * The search text changed; submitted is true when the user asked to search (keyboard action).
     */
    fun onSearch(text: String, submitted: Boolean) {}
}
