package com.lanvino.common.pushtotalk

/**
 * A push-to-talk channel; only enabled channels can be pinned and opened.
 */
data class PttChannel(val name: String, val enabled: Boolean, val pinned: Boolean)
