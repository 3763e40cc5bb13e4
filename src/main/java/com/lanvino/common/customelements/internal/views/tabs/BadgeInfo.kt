package com.lanvino.common.customelements.internal.views.tabs

/**
 * The number shown on a tab's badge (for the dialer: missed calls).
 */
data class BadgeInfo(val count: Int)
