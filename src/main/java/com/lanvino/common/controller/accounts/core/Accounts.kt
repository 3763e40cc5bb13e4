/*
 * Loads every account once from the "accounts" SharedPreferences at construction, in key order,
 * and serves lookups from that fixed list. updateAccount replaces an account's data and stores it;
 * setChannelState moves its registration state. Both notify the attached observers on the caller's
 * thread, in the order they were attached.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** The accounts of the SharedPreferences "accounts": key -> the account's JSON (AccountData), ordered by key; read once. */
class Accounts(context: Context) : IAccounts {
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    private val observers = CopyOnWriteArrayList<IAccountObserver>()

    /**
     * Each stored value is the account JSON as text. The list is built once, so entries written
     * later by other code are not picked up.
     */
    override val accounts = prefs.all.toSortedMap().map { (key, value) -> Account(key, AccountData(JSONObject(value.toString()))) }

    override fun getAccount(filter: IAccountsFilter) = accounts.firstOrNull { filter.accept(it) }

    /**
     * The comparison is exact, so the identifier must be lowercase and carry the sip: prefix for a
     * SIP account.
     */
    override fun getAccount(identifier: String) = accounts.firstOrNull { it.identifier == identifier }

    override fun getAccounts(filter: IAccountsFilter) = accounts.filter { filter.accept(it) }

    override fun attachStateObserver(observer: IAccountObserver) {
        // addIfAbsent keeps one entry per observer, so attaching twice does not double the calls.
        observers.addIfAbsent(observer)
    }

    override fun detachStateObserver(observer: IAccountObserver) {
        observers.remove(observer)
    }

    override fun updateAccount(account: Account, transaction: AccountData.Transaction) {
        val changed = transaction.changedSettings
        // Nothing is stored or announced when every staged value equals the original.
        if (changed.isEmpty()) return
        account.setData(transaction.toData())
        // apply writes to disk in the background; the in-memory account already holds the new
        // data.
        prefs.edit().putString(account.key, account.data.json.toString()).apply()
        observers.forEach { it.onUpdateRequested(account, changed) }
    }

    /** A registration channel of the account changed; the account takes the channel's state. */
    fun setChannelState(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        observers.forEach { it.onChannelStateChanged(account, channel, state) }
        // Channel observers hear every report, but the account state and onStateChanged move only
        // on a real change. For example, XMPP Connecting after SIP Registering maps to Registering
        // again and fires only onChannelStateChanged.
        if (account.state == state.accountState) return
        account.setState(state.accountState)
        observers.forEach { it.onStateChanged(account, state.accountState) }
    }
}
