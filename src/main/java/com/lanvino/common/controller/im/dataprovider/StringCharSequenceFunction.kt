/*
 * Widens a String to CharSequence as a function value.
 */
package com.lanvino.common.controller.im.dataprovider

internal object StringCharSequenceFunction : (String) -> CharSequence {

    override fun invoke(text: String) = text
}
