/*
 * Logging helpers over android.util.Log. Log forwards each call and turns a null message into the
 * text "null" through the string template. inDebug and CrashInDebug check BuildConfig.DEBUG: debug
 * builds get extra debug lines and an IllegalStateException after the error is logged, while
 * release builds only log.
 */
package com.lanvino.common.util

import com.lanvino.voip.BuildConfig

/** Wraps android.util.Log. */
object Log {
    fun d(tag: String, msg: String?) { android.util.Log.d(tag, "$msg") }
    fun i(tag: String, msg: String?) { android.util.Log.i(tag, "$msg") }
    fun w(tag: String, msg: String?) { android.util.Log.w(tag, "$msg") }
    fun e(tag: String, msg: String?) { android.util.Log.e(tag, "$msg") }
    fun e(tag: String, msg: String?, t: Throwable) { android.util.Log.e(tag, "$msg", t) }
    fun inDebug(tag: String, msg: String?) { if (BuildConfig.DEBUG) d(tag, msg) }
    /**
     * Logs at error level with "FAIL: " put before the message, e.g. "FAIL: timeout".
     */
    fun fail(tag: String, msg: String?, t: Throwable) = e(tag, "FAIL: $msg", t)
}

/** Reports a state that should never happen: throws in debug builds, only logs otherwise. */
object CrashInDebug {
    /**
     * A throwable without a message is logged and rethrown with the text "null".
     */
    fun with(tag: String, t: Throwable) = with(tag, "${t.message}", t)
    fun with(tag: String, msg: String) { Log.e(tag, msg); if (BuildConfig.DEBUG) throw IllegalStateException(msg) }
    fun with(tag: String, msg: String, t: Throwable) { Log.e(tag, msg, t); if (BuildConfig.DEBUG) throw IllegalStateException(msg, t) }
}
