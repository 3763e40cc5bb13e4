package com.lanvino.common.rx

/** A nullable value for Rx streams, which take no null. */
data class Optional<out T : Any>(val value: T?) {
    val isPresent get() = value != null

    companion object {
        fun <T : Any> empty() = Optional<T>(null)

        fun <T : Any> of(value: T?) = Optional(value)
    }
}
