package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * The message text safe for logs: letters and digits become '*', e.g. "Hi 42!" gives "** **!".
 */
val InstantMessageData.obfuscatedText: String
    get() = message.map { if (it.isLetterOrDigit()) '*' else it }.joinToString("")
