/*
 * A single-method predicate, so a Kotlin lambda can create one.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account

fun interface IAccountsFilter {
    fun accept(account: Account): Boolean
}
