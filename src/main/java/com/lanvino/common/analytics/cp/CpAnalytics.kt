/*
 * Keeps usage counters in a local database and reports them through the SDK analytics API. Each
 * SIP stack emission yields an API object that is pushed into a processor, and combining it with
 * the logged-in state opens or closes a report handle on the executor. A one-minute tick checks
 * the enable settings, the login state, the username and the reporting period before sending, and
 * ended SIP or PTT calls can also trigger a send. Each send uploads four groups of stats and then
 * resets the counters, and destroy must be called to unhook everything before the database is
 * closed.
 */
package com.lanvino.common.analytics.cp

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.analytics.cp.db.CpAnalyticsDatabase
import com.lanvino.common.analytics.cp.db.GlobalStats
import com.lanvino.common.analytics.cp.db.UserStats
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.counterpath.sdk.SipAnalyticsApi
import com.counterpath.sdk.handler.SipAnalyticsHandler
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.threeten.bp.Duration
import org.threeten.bp.Instant

/**
 * Opt-in analytics reporting.
 * Stats are kept in a local database and periodically sent through the SDK analytics API
 * while the user is logged in.
 */
class CpAnalytics(
        private val context: Context,
        internal val executor: Executor,
        private val settings: ISettingsReader<ESetting>,
        internal val provisioning: Provisioning,
        private val phoneControllerObservable: IObservable<PhoneController.IGenericAnalyticsObserver>,
        private val pttService: PttService,
        private val pttConversations: PttConversations,
        private val sipStackManagerFlowable: Flowable<SipStackManager>,
        private val contactsApi: ContactsApi,
        private val sipBuddies: SipBuddies,
        private val xmppBuddies: XmppBuddies
) {
    /**
     * Floor for the reporting period: any configured value below six hours is raised to it in
     * onTock.
     */
    private val MIN_REPORTING_FREQUENCY = Duration.ofHours(6)
    internal val db = CpAnalyticsDatabase.create(context)
    private val mPhoneListener: PhoneController.IGenericAnalyticsObserver
    private val pttDisposable: Disposable
    private val handleControl: Disposable

    //Keeps private analyticsHandle integer.
    private var analyticsHandle: Int? = null
    private val mProvisioningCtrlObserver: IProvisioningObserver
    private val mIntervalDisposable: Disposable?
    private val sipStackDisposable: Disposable
    /**
     * Holds the latest SDK API so combineLatest gets it as a stream while sendReport and destroy
     * can read it synchronously through value.
     */
    private val sipAnalyticsApiProcessor: BehaviorProcessor<SipAnalyticsApi> = BehaviorProcessor.create()
    private val sipAnalyticsHandler: SipAnalyticsHandler = CpSipAnalyticsHandler()

    init {
        // The handler is added before the API is published, and if SipAnalyticsApi.get returns
        // null nothing is published, so no handle is ever opened.
        sipStackDisposable = sipStackManagerFlowable.subscribe(
                { sipStackManager ->
                    val sdkApi = SipAnalyticsApi.get(sipStackManager.sipPhone)
                    if (sdkApi != null) {
                        Log.d(TAG, "Created api.")
                        sdkApi.addHandler(sipAnalyticsHandler)
                        sipAnalyticsApiProcessor.onNext(sdkApi)
                    } else {
                        Log.w(TAG, "SipAnalyticsApi not created.")
                    }
                }
        ) { throwable -> CrashInDebug.with(TAG, throwable) }
        // combineLatest emits only after both sources have emitted, and every emission closes any
        // open handle and then reopens one only when logged in. For example, a change to logged
        // out closes the handle and leaves it null, so sendReport then returns early.
        handleControl = Flowables.combineLatest(
                provisioning.loginStateFlowable.map { provisioningState -> provisioningState == EProvisioningState.LoggedIn }
                        .distinctUntilChanged(),
                sipAnalyticsApiProcessor)
                .observeOn(Schedulers.from(executor))
                .subscribe({
                    val isAnalyticsEnabled = it.first
                    val sdkApi = it.second
                    // Closing first keeps at most one handle open, and it runs on the executor
                    // like the tick and call-end paths that read analyticsHandle.
                    if ((analyticsHandle != null)) {
                        Log.d(TAG, "Closing...")
                        sdkApi.Close(analyticsHandle!!)
                        analyticsHandle = null
                    }
                    if (isAnalyticsEnabled) {
                        // Fetching global stats creates the row on first use, so the general stats
                        // always have launch and provisioning data.
                        val globalStats = getGlobalStats()
                        Log.d(TAG, "Opening...")
                        analyticsHandle = sdkApi.Open(
                                createAnalyticsSettings(settings),
                                createGeneralStats(context, globalStats)
                        )
                    }
                }
                ) { throwable -> CrashInDebug.with(TAG, throwable) }
        // Trace: false, true, false after distinctUntilChanged is filtered to false, false, and
        // skip(1) drops the first one, which is the state before any call. Only a false that is
        // followed by 4 quiet seconds reaches afterCallEnded.
        pttDisposable = pttConversations.sessionObservable
                .map { session -> session is PttConversations.PttSession.Some.Ongoing }
                .distinctUntilChanged()
                .filter { statusIsOngoing -> statusIsOngoing == false }
                .skip(1)
                .debounce(4, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(Schedulers.from(executor))
                .subscribe( ({
                    Log.d(TAG, "PTT call ended.")
                    afterCallEnded()
                }), { throwable -> CrashInDebug.with(TAG, throwable) })

        mProvisioningCtrlObserver = CpProvisioningObserver(this)
        // SIP call ends arrive on the controller's thread and are moved to the executor, where the
        // PTT path and the tick also run.
        mPhoneListener = object : PhoneController.IGenericAnalyticsObserver {
            override fun onCallEnded() {
                executor.execute {
                    Log.d(TAG, "SIP call ended.")
                    afterCallEnded()
                }
            }
        }
        Log.d(TAG, "CpAnalytics ctor [start]")
        provisioning.attachObserver(mProvisioningCtrlObserver)

        phoneControllerObservable.attachWeakObserver(mPhoneListener)
        // The first tick comes one minute after construction and then every minute; the count is
        // used only for logging.
        mIntervalDisposable = Observable.interval(1, 1, TimeUnit.MINUTES, Schedulers.io())
                .observeOn(Schedulers.from(executor))
                .subscribe ( {onTock(it)}, { throwable -> CrashInDebug.with(TAG, throwable) } )
        Log.d(TAG, "CpAnalytics ctor [end]")
    }

    /**
     * The launch time is stored as epoch seconds in the global row, written on the executor.
     */
    fun noteClientLaunch() {
        Log.d(TAG, "Noting client launch.")
        executor.execute({
            val globalStats = getGlobalStats()
            globalStats.clientLaunchTime = Instant.now().epochSecond
            db.globalStatsDao.update(globalStats)
        })
    }

    /**
     * The guards run in order and each returns early: the settings, then the login state, then the
     * username, then the period.
     */
    private fun onTock(count: Long) {
        Log.inDebug(TAG, "onTock $count")
        if (!isCallAnalyticsEnabled()) {
            Log.inDebug(TAG, "Analytics not enabled. FeatureAnalytics: " + settings.getBool(ESetting.FeatureAnalytics)
                    + " EnableAnalytics: " + settings.getBool(ESetting.EnableAnalytics))
            return
        }
        if (provisioning.loginState != EProvisioningState.LoggedIn) {
            Log.d(TAG, "User not logged in. State: " + provisioning.loginState)
            return
        }
        val username = username
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "Username is empty")
            return
        }

        //Find out when the last report was sent.
        val userStats = getUserStats(username)
        // reportPeriodStart is set when the user row is created and after each send, so a new user
        // waits a full period before the first report.
        val lastReported = Instant.ofEpochSecond(userStats.reportPeriodStart)

        // The setting is read as seconds: 3600 gives one hour, which is raised to six hours, while
        // 86400 stays at one day.
        val frequency = settings.getInt(ESetting.AnalyticsReportingFrequency)
        var reportingPeriod = Duration.ofSeconds(frequency.toLong())
        if (reportingPeriod < MIN_REPORTING_FREQUENCY) {
            Log.d(TAG, "AnalyticsReportingFrequency set to: " + frequency
                    + " which is less than the minimum of: " + MIN_REPORTING_FREQUENCY + ". Correcting.")
            reportingPeriod = MIN_REPORTING_FREQUENCY
        }
        // Example: a last report at 10:00 with a six-hour period gives 16:00, so a tick at 15:59
        // returns and the first tick at or after 16:00 sends.
        val nextReport = lastReported.plus(reportingPeriod)
        val now = Instant.now()
        if (nextReport > now) {
            Log.d(TAG, "Still not time for sync. Now: " + now
                    + ", last sync at: " + lastReported
                    + ", reporting period: " + reportingPeriod)
            return  //Not time yet.
        }

        //Ok, all prerequisites met and it is time to send a report. Go!
        Log.d(TAG, "All prerequisites met, now sending.")
        // sendReport can still return without sending when no API object or handle exists yet.
        sendReport(username)
    }
    /**
     * To be called on instance of this class becomes obsolete.
     * Graceful cleanup.
     */
    fun destroy() {
        Log.d(TAG, "Destroying...")
        // Observers, subscriptions and the tick are stopped and the open handle closed before the
        // database is closed.
        provisioning.detachObserver(mProvisioningCtrlObserver)
        phoneControllerObservable.detachObserver(mPhoneListener)
        mIntervalDisposable?.dispose()
        pttDisposable.dispose(); handleControl.dispose(); sipStackDisposable.dispose()
        // The handle is closed through the latest API only when both exist, and before db.close.
        analyticsHandle?.let { sipAnalyticsApiProcessor.value?.Close(it) }
        db.close()
    }

    /**
     * Runs on the executor from both call-end paths. A send happens only when
     * AnalyticsSendAfterCallEnabled is set, and it still needs an open handle, which exists only
     * while logged in.
     */
    internal fun afterCallEnded() {
        if (!isCallAnalyticsEnabled()) {
            return
        }
        val username = username

        if (username.isEmpty()) {
            Log.e(TAG, "No provisioning username.")
            return
        }

        if (settings.getBool(ESetting.AnalyticsSendAfterCallEnabled)) {
            sendReport(username)
        }
    }

    /** Called when the app crashes.  */
    fun collectAnalyticsDataApplicationCrash() {
        // The enable check runs on the caller's thread, but the read-modify-write of the crash
        // count runs on the executor.
        if (!isCallAnalyticsEnabled()) {
            return
        }
        Log.d(TAG, "collectAnalyticsDataApplicationCrash")
        executor.execute {
            val userStats = getUserStats(username)
            userStats.numberOfCrashes = userStats.numberOfCrashes + 1
            db.userStatsDao.update(userStats)
        }
    }

    /**
     * Read from settings on each access, so a changed provisioning username is picked up by the
     * next tick.
     */
    private val username: String
        get() = settings.getStr(ESetting.ProvisioningUsername)


    /**
     * The four stat groups are set on the handle before SendReport. The counters are then reset at
     * once, which starts the next reporting period from now.
     */
    private fun sendReport(username: String) {
        val sdkApi = sipAnalyticsApiProcessor.value
        if (sdkApi == null) {
            Log.w(TAG, "No SDK object.")
            return
        }
        val handle = analyticsHandle
        if (handle == null) {
            Log.w(TAG, "No handle.")
            return
        }
        val globalStats = getGlobalStats()
        val userStats = getUserStats(username)
        Log.d(TAG, "Setting stats...")
        sdkApi.SetPresenceStats(handle, createPresenceStats(contactsApi, sipBuddies, xmppBuddies))
        sdkApi.SetSettingsStats(handle, createSettingsStats(settings))
        sdkApi.SetProvisioningStats(handle, createProvisioningStats(globalStats))
        sdkApi.SetStabilityStats(handle, createStabilityStats(userStats))
        Log.d(TAG, "Sending report.")
        sdkApi.SendReport(handle)
        resetAnalyticsData(username)
    }

    /**
     * Clears the provisioning attempt counts and the crash count and restarts the period. The
     * client launch time in the global row is left unchanged.
     */
    private fun resetAnalyticsData(username: String) {
        val globalStats = getGlobalStats()
        globalStats.successfulProvisionAttempts = 0
        globalStats.failedProvisionAttempts = 0
        db.globalStatsDao.update(globalStats)
        val userStats = getUserStats(username)
        userStats.numberOfCrashes = 0
        userStats.reportPeriodStart = Instant.now().epochSecond
        db.userStatsDao.update(userStats)
    }

    /**
     * @return True if analytics feature is enabled in settings.
     */
    private fun isCallAnalyticsEnabled(): Boolean {
        return Enabled.isCallAnalyticsEnabled(settings)
    }

    internal fun getGlobalStats(): GlobalStats {
        // A single global row lives under the fixed id 17L. On first access it is created with
        // both timestamps set to now and both attempt counters set to zero.
        var globalStats = db.globalStatsDao.get(17L)
        if (globalStats == null) {
            globalStats = GlobalStats(17L,
                    Instant.now().epochSecond,
                    Instant.now().epochSecond, 0, 0)
            db.globalStatsDao.insert(globalStats)
        }
        return globalStats
    }

    private fun getUserStats(username: String): UserStats {
        // Rows are keyed by username. The id returned by insert is stored back so that later
        // update calls target the new row.
        var userStats = db.userStatsDao.get(username)
        if (userStats == null) {
            userStats = UserStats(
                    id = 0L,
                    username = username,
                    reportPeriodStart = Instant.now().epochSecond,
                    numberOfCrashes = 0)
            userStats.id = db.userStatsDao.insert(userStats)
        }
        return userStats
    }

    /**
     * Both FeatureAnalytics and EnableAnalytics must be true, and either one being false disables
     * the tick, the call-end sends and the crash counting.
     */
    object Enabled {
        fun isCallAnalyticsEnabled(settingsReader: ISettingsReader<ESetting>) : Boolean =
                settingsReader.getBool(ESetting.FeatureAnalytics) && settingsReader.getBool(ESetting.EnableAnalytics)
    }

    companion object {
        private const val TAG = "CpAnalytics"
    }
}
