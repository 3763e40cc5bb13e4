/*
 * Defines the kinds of row a T9 list can show: a contact with its number, label, avatar and
 * optional presence, or a fixed no-results or no-permission row.
 */
package com.lanvino.common.util.t9

import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.ui.Avatar

sealed class T9ListItem {
    data class Contact(
        val nameForSorting: String,
        var displayName: CharSequence,
        var number: CharSequence,
        val labelForNumber: String,
        val avatar: Avatar,
        val presenceStatus: EPresenceStatus?
    ) : T9ListItem()

    object NoResults : T9ListItem()
    object NoPermission : T9ListItem()
}
