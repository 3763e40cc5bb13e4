/*
 * Holds a badge count; as a data class it compares, hashes and copies by that count.
 */
package com.lanvino.common.customelements.internal.views.tabs

data class BadgeInfo(val count: Int)
