/*
 * Presence states, each bound to the drawable shown as its icon.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.R

enum class EPresenceStatus(val iconResourceId: Int) {
    Available(R.drawable.presence_available),
    Away(R.drawable.presence_away),
    Busy(R.drawable.presence_busy),
    Offline(R.drawable.presence_offline),
}
