package com.lanvino.common.controller.contacts.ldap

import android.os.Handler
import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.uireusable.dataprovider.tokenize
import com.lanvino.common.util.Log
import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPURL
import com.unboundid.ldap.sdk.SearchResultEntry
import com.unboundid.ldap.sdk.SearchScope
import com.unboundid.util.ssl.SSLUtil
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val TAG = "LdapModule"

/**
 * The LDAP directory of the server in settings (LdapServerUrl, LdapBaseDn, LdapBindDn,
 * LdapBindPassword), through the UnboundID LDAP SDK.
 *
 * Automatic mode (LdapSearchOnDemand off): connect loads every person of the directory into a
 * cache, and filteredCachedData filters it locally. On-demand mode: connect opens the connection,
 * and startQueryToServer asks the server. Either way ldapList is the current answer and observers
 * hear onDirectoryListUpdated. The network work runs on the module's own thread.
 */
class LdapModule(private val settings: Settings) {

    private val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, TAG).apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArrayList<WeakReference<ILdapModuleObserver>>()
    private val isLoading = BehaviorProcessor.createDefault(false)
    private val matcher = QueryFilter(PackedColor(0))

    private var connection: LDAPConnection? = null

    @Volatile
    private var cachedData: List<LdapEntry> = emptyList()

    @Volatile
    private var serverResult: List<LdapEntry> = emptyList()

    @Volatile
    private var lastLocalQuery = ""

    @Volatile
    private var lastServerQuery: String? = null

    @Volatile
    private var errorString = 0

    /**
     * The settings that switch each searched attribute on.
     */
    val ldapFilterList: List<ESetting>?
        get() = listOf(ESetting.LdapFilterName, ESetting.LdapFilterPhone, ESetting.LdapFilterEmail)

    /**
     * In automatic mode the cache filtered by the last local query; on demand the server's last answer.
     */
    val ldapList: List<LdapEntry>?
        get() = if (isAutomaticallyStartSearch()) filter(cachedData, lastLocalQuery) else serverResult

    fun isAutomaticallyStartSearch(): Boolean = !settings.getBool(ESetting.LdapSearchOnDemand)

    fun filteredCachedData(query: String): List<LdapEntry> {
        lastLocalQuery = query
        return filter(cachedData, query)
    }

    fun lastSearchedQuery(): String? = lastServerQuery

    fun setDataLoading(loading: Boolean) {
        isLoading.onNext(loading)
    }

    fun isSearchProcess(): FlowableProcessor<Boolean> = isLoading

    /**
     * The string resource of the last failure, or 0.
     */
    fun getErrorDataString(): Int = errorString

    fun attachWeakObserver(observer: ILdapModuleObserver) {
        observers.add(WeakReference(observer))
    }

    fun detachObserver(observer: ILdapModuleObserver) {
        observers.removeAll { it.get() == null || it.get() === observer }
    }

    /**
     * After delayMs: connects, and in automatic mode loads the directory.
     */
    fun connect(delayMs: Int) {
        executor.schedule({
            setDataLoading(true)
            try {
                val conn = openConnection()
                if (isAutomaticallyStartSearch()) {
                    cachedData = search(conn, Filter.createEqualityFilter("objectClass", "person"))
                    closeConnection()
                }
                errorString = 0
            } catch (e: Exception) {
                Log.w(TAG, "connect failed: ${e.message}")
                closeConnection()
                errorString = R.string.tLdapConnectionError
            }
            setDataLoading(false)
            notifyObservers()
        }, delayMs.toLong(), TimeUnit.MILLISECONDS)
    }

    fun disconnect() {
        executor.execute { closeConnection() }
    }

    /**
     * Asks the server for the people whose enabled attributes have a word starting with each word of
     * the query. An empty query gives an empty list.
     */
    fun startQueryToServer(query: String) {
        lastServerQuery = query
        setDataLoading(true)
        executor.execute {
            try {
                val tokens = tokenize(query)
                serverResult = if (tokens.isEmpty()) emptyList() else search(connection ?: openConnection(), createFilter(tokens))
                errorString = 0
            } catch (e: Exception) {
                Log.w(TAG, "search failed: ${e.message}")
                closeConnection()
                serverResult = emptyList()
                errorString = R.string.tLdapSearchError
            }
            setDataLoading(false)
            notifyObservers()
        }
    }

    fun clearAllCollections() {
        cachedData = emptyList()
        serverResult = emptyList()
        lastServerQuery = null
        notifyObservers()
    }

    private fun enabledAttributes(): List<String> = ldapFilterList.orEmpty()
        .filter { settings.getBool(it) }
        .flatMap { ATTRIBUTES.getValue(it) }

    private fun createFilter(tokens: List<String>): Filter = Filter.createANDFilter(tokens.map { token ->
        // Values go into the filter as values; UnboundID encodes them.
        Filter.createORFilter(enabledAttributes().flatMap { attribute ->
            listOf(
                Filter.createSubstringFilter(attribute, token, null, null),
                Filter.createSubstringFilter(attribute, null, arrayOf(" $token"), null)
            )
        })
    })

    private fun filter(entries: List<LdapEntry>, query: String): List<LdapEntry> {
        val tokens = QueryFilter.getQueryTokens(query)
        val name = settings.getBool(ESetting.LdapFilterName)
        val phone = settings.getBool(ESetting.LdapFilterPhone)
        val email = settings.getBool(ESetting.LdapFilterEmail)
        return entries.filter {
            (name && matcher.isMatch(it.name, tokens)) ||
                (phone && matcher.isMatch(it.phone, tokens)) ||
                (email && matcher.isMatch(it.email, tokens))
        }
    }

    private fun openConnection(): LDAPConnection {
        closeConnection()
        val url = LDAPURL(settings.getStr(ESetting.LdapServerUrl))
        val conn = if (url.scheme.equals("ldaps", ignoreCase = true))
            LDAPConnection(SSLUtil().createSSLSocketFactory(), url.host, url.port)
        else
            LDAPConnection(url.host, url.port)
        val bindDn = settings.getStr(ESetting.LdapBindDn)
        try {
            if (bindDn.isNotEmpty()) conn.bind(bindDn, settings.getStr(ESetting.LdapBindPassword))
        } catch (e: LDAPException) {
            conn.close()
            throw e
        }
        connection = conn
        return conn
    }

    private fun closeConnection() {
        connection?.close()
        connection = null
    }

    private fun search(conn: LDAPConnection, filter: Filter): List<LdapEntry> =
        conn.search(settings.getStr(ESetting.LdapBaseDn), SearchScope.SUB, filter, *ALL_ATTRIBUTES)
            .searchEntries
            .map { it.toLdapEntry() }
            .sortedBy { it.name.lowercase() }

    private fun SearchResultEntry.toLdapEntry() = LdapEntry(
        dn = dn,
        name = getAttributeValue("displayName") ?: getAttributeValue("cn").orEmpty(),
        phone = getAttributeValue("telephoneNumber") ?: getAttributeValue("mobile").orEmpty(),
        email = getAttributeValue("mail").orEmpty()
    )

    private fun notifyObservers() {
        mainHandler.post {
            observers.forEach { it.get()?.onDirectoryListUpdated() }
        }
    }

    private companion object {
        val ATTRIBUTES = mapOf(
            ESetting.LdapFilterName to listOf("cn", "displayName"),
            ESetting.LdapFilterPhone to listOf("telephoneNumber", "mobile"),
            ESetting.LdapFilterEmail to listOf("mail")
        )
        val ALL_ATTRIBUTES = arrayOf("cn", "displayName", "telephoneNumber", "mobile", "mail")
    }
}
