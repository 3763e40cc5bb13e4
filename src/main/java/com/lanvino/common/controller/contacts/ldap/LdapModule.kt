/*
 * Keeps entries from the LDAP server named in settings and tells observers when they change. Every
 * network step runs on one daemon thread inside task(). That wrapper raises isLoading, records an
 * error string resource (0 on success), closes the connection on any exception, lowers isLoading
 * and notifies observers. In automatic mode, connect caches all persons and queries filter that
 * cache locally. In on-demand mode, each query searches the server and the connection stays open
 * for reuse, and ldapList shows whichever list fits the current mode.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.uireusable.dataprovider.tokenize
import com.lanvino.common.util.WeakObservable
import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPURL
import com.unboundid.ldap.sdk.SearchScope
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Fields come from cn, telephoneNumber and mail, in that order; a missing attribute becomes "".
 */
data class LdapEntry(val name: String, val phone: String, val email: String)

interface ILdapModuleObserver {
    fun onDirectoryListUpdated()
}

/**
 * The directory of the LDAP server in settings (UnboundID SDK). Automatic mode (LdapSearchOnDemand off): connect caches
 * every person and filteredCachedData filters locally; on demand startQueryToServer searches the server.
 */
class LdapModule(private val settings: Settings) : WeakObservable<ILdapModuleObserver>() {
    /**
     * The single thread runs connect, disconnect and server queries one after another, and it is
     * the only thread that opens or closes connection. Being a daemon, it does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    /**
     * Starts at false, so a new subscriber at once gets the current loading state.
     */
    private val isLoading = BehaviorProcessor.createDefault(false)
    private val matcher = QueryFilter(PackedColor(0))
    private var connection: LDAPConnection? = null
    @Volatile private var cachedData = emptyList<LdapEntry>()
    @Volatile private var serverResult = emptyList<LdapEntry>()
    @Volatile private var lastLocalQuery = ""
    /**
     * Null means no server search has been requested since the last clearAllCollections.
     */
    @Volatile private var lastServerQuery: String? = null
    /**
     * A string resource id after a failed task, 0 after a successful one.
     */
    @Volatile private var error = 0

    /** The settings that switch on searching the attributes of ATTRS, in that order. */
    val ldapFilterList = listOf(ESetting.LdapFilterName, ESetting.LdapFilterPhone, ESetting.LdapFilterEmail)

    /**
     * The mode is read from settings on each access, so switching modes changes the list shown at
     * once.
     */
    val ldapList get() = if (isAutomaticallyStartSearch()) filter(cachedData, lastLocalQuery) else serverResult

    fun isAutomaticallyStartSearch() = !settings.getBool(ESetting.LdapSearchOnDemand)

    /**
     * Records the query so ldapList later applies the same filter to the cache.
     */
    fun filteredCachedData(query: String) = filter(cachedData, query.also { lastLocalQuery = it })

    fun lastSearchedQuery() = lastServerQuery

    fun setDataLoading(loading: Boolean) = isLoading.onNext(loading)

    fun isSearchProcess(): FlowableProcessor<Boolean> = isLoading

    fun getErrorDataString() = error

    /**
     * execute() tasks submitted before the delay ends run first, so a disconnect() issued in that
     * window runs before this open. The mode is checked when the task runs, not when it is
     * scheduled. In on-demand mode the connection is left open for startQueryToServer.
     */
    fun connect(delayMs: Int) {
        executor.schedule({
            task {
                val conn = open()
                if (isAutomaticallyStartSearch()) {
                    cachedData = search(conn, PERSON)
                    close()
                }
            }
        }, delayMs.toLong(), TimeUnit.MILLISECONDS)
    }

    fun disconnect() = executor.execute { close() }

    /** Asks the server for the people whose enabled attributes contain every word of the query, then matches as filteredCachedData. */
    fun startQueryToServer(query: String) {
        // Set before the search is queued, so lastSearchedQuery reports the newest request even
        // while it is still pending.
        lastServerQuery = query
        executor.execute {
            task {
                val tokens = tokenize(query)
                // The previous result is cleared first, so a query with no tokens ends with an
                // empty list and no server contact.
                serverResult = emptyList()
                // For "ann 555" with name and phone enabled, the server filter is
                // (&(objectClass=person)(|(cn=*ann*)(telephoneNumber=*ann*))(|(cn=*555*)(telephoneNumber=*555*))).
                // The result is then matched locally as well. An open connection is reused;
                // otherwise one is opened.
                if (tokens.isNotEmpty()) serverResult = filter(search(connection ?: open(), Filter.createANDFilter(listOf(PERSON) + tokens.map { t ->
                    Filter.createORFilter(enabled().map { Filter.createSubstringFilter(ATTRS[it], null, arrayOf(t), null) })
                })), query)
            }
        }
    }

    /**
     * Runs on the caller's thread and leaves the connection and lastLocalQuery as they are.
     */
    fun clearAllCollections() {
        cachedData = emptyList()
        serverResult = emptyList()
        lastServerQuery = null
        notifyObservers { it.onDirectoryListUpdated() }
    }

    private fun task(work: () -> Unit) {
        setDataLoading(true)
        error = try {
            work()
            0
        } catch (e: Exception) {
            // Closing on failure makes the next task open a fresh connection.
            close()
            R.string.tLdapError
        }
        setDataLoading(false)
        notifyObservers { it.onDirectoryListUpdated() }
    }

    /**
     * Indices into ldapFilterList, which line up with ATTRS and LdapEntry's fields: 0 name, 1
     * phone, 2 email.
     */
    private fun enabled() = ldapFilterList.indices.filter { settings.getBool(ldapFilterList[it]) }

    private fun filter(entries: List<LdapEntry>, query: String): List<LdapEntry> {
        val tokens = QueryFilter.getQueryTokens(query)
        // An entry is kept when the matcher accepts at least one enabled field; with no field
        // enabled, nothing matches.
        return entries.filter { e -> enabled().any { matcher.isMatch(listOf(e.name, e.phone, e.email)[it], tokens) } }
    }

    private fun open(): LDAPConnection {
        // Closing first keeps at most one connection open.
        close()
        val url = LDAPURL(settings.getStr(ESetting.LdapServerUrl))
        return LDAPConnection(url.host, url.port).also {
            connection = it
            val dn = settings.getStr(ESetting.LdapBindDn)
            // Only host and port come from the URL. With an empty bind DN the connection stays
            // unbound.
            if (dn.isNotEmpty()) it.bind(dn, settings.getStr(ESetting.LdapBindPassword))
        }
    }

    private fun close() {
        connection?.close()
        connection = null
    }

    /**
     * Subtree search under the base DN that asks only for ATTRS. It takes each attribute's first
     * value and sorts by name, ignoring case.
     */
    private fun search(conn: LDAPConnection, filter: Filter) =
        conn.search(settings.getStr(ESetting.LdapBaseDn), SearchScope.SUB, filter, *ATTRS).searchEntries
            .map { e -> ATTRS.map { e.getAttributeValue(it).orEmpty() }.let { LdapEntry(it[0], it[1], it[2]) } }
            .sortedBy { it.name.lowercase() }

    private companion object {
        /**
         * The order matters: search() maps it[0], it[1], it[2] to name, phone and email, and
         * enabled() indexes into this array.
         */
        val ATTRS = arrayOf("cn", "telephoneNumber", "mail")
        val PERSON: Filter = Filter.createEqualityFilter("objectClass", "person")
    }
}
