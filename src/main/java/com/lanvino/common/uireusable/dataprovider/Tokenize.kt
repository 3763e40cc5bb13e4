package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.util.Utils

/**
 * Splits a query at whitespace into accent-stripped tokens; "  Zoë  Smith " gives [Zoe, Smith].
 */
fun tokenize(query: String): List<String> =
    Utils.Text.stripAccents(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
