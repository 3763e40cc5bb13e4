/*
 * The account list, lookups, observer registration and updates as callers see them. Accounts
 * implements it and returns null from getAccount when nothing matches.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter

interface IAccounts {
    val accounts: Collection<Account>
    fun getAccount(filter: IAccountsFilter): Account?
    fun getAccount(identifier: String): Account?
    fun getAccounts(filter: IAccountsFilter): List<Account>
    fun attachStateObserver(observer: IAccountObserver)
    fun detachStateObserver(observer: IAccountObserver)
    fun updateAccount(account: Account, transaction: AccountData.Transaction)
}
