package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter

interface IAccounts {
    /** Every account, in the stored order. */
    val accounts: Collection<Account>

    fun getAccount(filter: IAccountsFilter): Account?

    fun getAccount(identifier: String): Account?

    fun getAccounts(filter: IAccountsFilter): List<Account>

    fun attachStateObserver(observer: IAccountObserver)

    fun detachStateObserver(observer: IAccountObserver)

    /** Applies and stores the transaction's changes, then tells the observers. */
    fun updateAccount(account: Account, transaction: AccountData.Transaction)
}
