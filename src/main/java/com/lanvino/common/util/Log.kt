package com.lanvino.common.util

import com.lanvino.voip.BuildConfig

/**
 * Thin wrapper over android.util.Log; a null message is logged as "null".
 */
object Log {

    fun d(tag: String, msg: String?) {
        android.util.Log.d(tag, msg.toString())
    }

    fun i(tag: String, msg: String?) {
        android.util.Log.i(tag, msg.toString())
    }

    fun w(tag: String, msg: String?) {
        android.util.Log.w(tag, msg.toString())
    }

    fun e(tag: String, msg: String?) {
        android.util.Log.e(tag, msg.toString())
    }

    fun e(tag: String, msg: String?, t: Throwable) {
        android.util.Log.e(tag, msg.toString(), t)
    }

    /** Logs only in debug builds. */
    fun inDebug(tag: String, msg: String?) {
        if (BuildConfig.DEBUG) android.util.Log.d(tag, msg.toString())
    }

    /** A failure that should not happen: logged as an error with its stack trace. */
    fun fail(tag: String, msg: String?, t: Throwable) {
        android.util.Log.e(tag, "FAIL: $msg", t)
    }
}
