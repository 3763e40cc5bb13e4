package com.lanvino.common.controller.accounts.core

import android.content.Context

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.util.Log

import org.json.JSONObject

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The accounts kept in the SharedPreferences "accounts": one entry per account, any key (the
 * accounts are ordered by key), whose value is the account's JSON object (AccountData.fromJson).
 * They are read once, when this is created; updateAccount writes an account back.
 */
class Accounts(context: Context) : IAccounts {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val observers = CopyOnWriteArrayList<IAccountObserver>()

    override val accounts: List<Account> = prefs.all.entries
            .sortedBy { it.key }
            .mapNotNull { (key, value) ->
                try {
                    Account(key, AccountData.fromJson(JSONObject(value.toString())))
                } catch (e: Exception) {
                    Log.e(TAG, "Account $key is not readable.", e)
                    null
                }
            }

    override fun getAccount(filter: IAccountsFilter): Account? = accounts.firstOrNull { filter.accept(it) }

    override fun getAccount(identifier: String): Account? = accounts.firstOrNull { it.identifier == identifier }

    override fun getAccounts(filter: IAccountsFilter): List<Account> = accounts.filter { filter.accept(it) }

    override fun attachStateObserver(observer: IAccountObserver) {
        observers.addIfAbsent(observer)
    }

    override fun detachStateObserver(observer: IAccountObserver) {
        observers.remove(observer)
    }

    override fun updateAccount(account: Account, transaction: AccountData.Transaction) {
        val changed = synchronized(this) {
            val changed = transaction.changedSettings
            if (changed.isNotEmpty()) {
                account.setData(transaction.applyTo(account.data))
                prefs.edit().putString(account.key, account.data.toJson().toString()).apply()
            }
            changed
        }
        if (changed.isNotEmpty()) observers.forEach { it.onUpdateRequested(account, changed) }
    }

    fun setState(account: Account, state: ERegistrationState) {
        if (account.state == state) return
        account.setState(state)
        Log.d(TAG, "$account")
        observers.forEach { it.onStateChanged(account, state) }
    }

    /**
     * One registration channel of the account changed; the account takes the channel's state.
     */
    fun setChannelState(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        observers.forEach { it.onChannelStateChanged(account, channel, state) }
        setState(account, state.accountState)
    }

    companion object {
        private const val TAG = "Accounts"
        const val PREFS_NAME = "accounts"
    }
}
