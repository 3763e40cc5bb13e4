package com.lanvino.common.rx

/**
 * A nullable value that can travel through Rx streams, which do not accept null.
 */
data class Optional<out T : Any>(val value: T?) {
    val isPresent: Boolean
        get() = value != null

    companion object {
        private val EMPTY = Optional<Nothing>(null)

        fun <T : Any> empty(): Optional<T> = EMPTY

        fun <T : Any> of(value: T?): Optional<T> = if (value == null) EMPTY else Optional(value)
    }
}
