package com.lanvino.common.kotlin

/**
 * `ensure exhaustive when (x) {...}` makes a `when` statement an expression, so the compiler
 * checks that every case is covered.
 */
object ensure {
    infix fun <T> exhaustive(value: T): T = value
}
