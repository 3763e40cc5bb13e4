package com.lanvino.common.util

import com.lanvino.voip.BuildConfig

/**
 * Reports a state that should never happen: it throws in debug builds and only logs otherwise.
 */
object CrashInDebug {

    fun with(tag: String, t: Throwable) {
        Log.e(tag, t.message, t)
        if (BuildConfig.DEBUG) throw RuntimeException(t)
    }

    fun with(tag: String, msg: String) {
        Log.e(tag, msg)
        if (BuildConfig.DEBUG) throw IllegalStateException(msg)
    }

    fun with(tag: String, msg: String, t: Throwable) {
        Log.e(tag, msg, t)
        if (BuildConfig.DEBUG) throw IllegalStateException(msg, t)
    }
}
