/*
 * Starts the app's controllers and the SIP SDK on two background threads, and reports each one's
 * progress as a step count. The controller thread fills the BriaGraph registry in four
 * dependency-ordered batches, then runs the ControllerFactory's remaining setup as concurrent
 * chains on the computation scheduler. The SDK thread creates the phone SDK at once but blocks
 * until controller progress reaches CONTROLLER_INIT_STEPS, because SipStackManager needs the
 * Accounts built there. It then starts the manager and hands it to PhoneController through
 * BriaGraph.sipStackManagerProcessor. destroy cancels the parallel chains, stops the stack before
 * destroying the SDK, and resets both flags and progress streams to zero.
 */
package com.lanvino.common

import android.app.Application

import androidx.core.os.UserManagerCompat

import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ControllerFactory
import com.lanvino.common.modules.ImListAdapterMentionsHelper
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.Executors

import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {
    private const val TAG = "ControllerAndSipStackInitializer"
    /**
     * Holds the subscription made by initInParallel so destroy can cancel it; it stays null until
     * the controller thread finishes.
     */
    private var initInParallelDisposable: Disposable? = null

    // Amount of step tasks in controllers and sdk initialization
    const val CONTROLLER_INIT_STEPS = 4; const val SDK_INIT_STEPS = 6
    /**
     * A BehaviorSubject starting at 0 replays the latest step, so a late subscriber such as the
     * SDK thread's wait sees progress already made. It is serialized because the init threads and
     * the destroy caller both push values.
     */
    private val controllerInitStepsSubject: Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    /**
     * Exposed only as an Observable, so code outside this object can watch progress but not emit
     * it.
     */
    val controllerInitStepsObservable: Observable<Int> = controllerInitStepsSubject
    private val sdkInitStepsSubject: Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    val sdkInitStepsObservable: Observable<Int> = sdkInitStepsSubject
    /**
     * Set to true just before the controller stream emits its final step, so an observer seeing 4
     * can read it as true.
     */
    @JvmField
    var controllersCreated = false
    /**
     * Both stay null until the SDK thread reaches those steps, which is why destroy checks each
     * one before using it.
     */
    private var mSipStackManager: SipStackManager? = null
    private var mSipPhoneAndroid:SipPhoneAndroid? = null
    private var mLicenseChecker : ILicenseChecker? = null

    var sdkInit = false
    /**
     * Neither thread blocks the caller. Being daemon threads, they don't keep the process alive,
     * and the two run concurrently until the SDK thread's wait.
     */
    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: ${UserManagerCompat.isUserUnlocked(application)}")

        thread(isDaemon = true, name = "Controller-init-thread") {
            initializeControllers()
        }

        thread(isDaemon = true, name = "SDK-init-thread") {
            initializeSdk(application)
        }
    }

    /**
     * Each inner chain gets its own computation worker, so its two steps run in order while the
     * chains run alongside each other.
     */
    internal fun initInParallel() {
        Log.d(TAG, "Start init in parallel.")

        // Every chain emits one item. lastOrError succeeds only after all eight complete, and an
        // error from any chain ends the merge and goes to CrashInDebug.
        initInParallelDisposable = Observable.merge(listOf(
                Observable.just(1).observeOn(Schedulers.computation())
                        .map { /* Ensures delegates are initialized, which is done inside withData */ }
                        .map { ResourceProviderJava.withData().getXmlResources("returns N, just warming up" , 1) },

                Observable.just(1).observeOn(Schedulers.computation())
                        .map { _ -> BriaGraph.controllerFactory.registerObservers() }
                        .map { _ -> BriaGraph.controllerFactory.applySipPrecondition() },

                Observable.just(1).observeOn(Schedulers.computation())
                        .map { BriaGraph.controllerFactory.applyBeforeDbCopyPrecondition() }
                        .map { BriaGraph.controllerFactory.copyDb() },

                Observable.just(1).observeOn(Schedulers.computation())
                        .map { BriaGraph.controllerFactory.initBeforeDbInit() }
                        .map { BriaGraph.controllerFactory.initAfterDbCopy() },

                Observable.just(1).observeOn(Schedulers.computation())
                        .map { BriaGraph.controllerFactory.initLowPriority() }
                        .map { BriaGraph.controllerFactory.applyAfterDbCopyPrecondition() },

                Observable.just(1).observeOn(Schedulers.computation())
                        .map { BriaGraph.controllerFactory.applyPostAccountInitPrecondition() }
                        .map { BriaGraph.controllerFactory.applyContactsPrecondition() },

                Observable.just(1).observeOn(Schedulers.computation())
                        .map { BriaGraph.fileDownloads.ensureStarted() }
                        .map { 0 },
                Observable.just(1).observeOn(Schedulers.computation())
                        .map { 0 }
        ))
                .lastOrError()
                .subscribe({ Log.d(TAG, "Init in parallel done.") }, { CrashInDebug.with(TAG, it) })
    }

    /**
     * The order matters because later constructors read earlier BriaGraph fields, e.g. Branding
     * and LdapModule take settings, SipBuddies takes contactsDB, and XmppChatApi and FileDownloads
     * take imData.
     */
    private fun initializeControllers() {
        val context = BriaGraph.context
        // This single-thread executor is shared through BriaGraph and handed to XmppChatApi below.
        BriaGraph.executor = Executors.newSingleThreadExecutor()
        BriaGraph.settings = Settings.get(context)
        BriaGraph.accounts = Accounts(context)
        BriaGraph.branding = Branding(BriaGraph.settings)
        BriaGraph.guiVisibilityStore = GuiVisibilityStore(context)
        BriaGraph.permissionChecker = PermissionChecker(context)
        BriaGraph.networkStateReceiver = NetworkStateReceiver(context)
        // Step 1: core settings, accounts and system-facing helpers exist.
        controllerInitStepsSubject.onNext(1)

        BriaGraph.contactsDB = ContactsDB(context)
        BriaGraph.contactsApi = ContactsApi(BriaGraph.contactsDB)
        BriaGraph.androidContactsRepository = AndroidContactsRepository(context, BriaGraph.permissionChecker)
        BriaGraph.xmppBuddies = XmppBuddies(BriaGraph.accounts)
        BriaGraph.sipBuddies = SipBuddies(BriaGraph.contactsDB)
        // Buddies takes xmppBuddies, so it must follow the line that builds them.
        BriaGraph.buddies = Buddies(BriaGraph.xmppBuddies)
        BriaGraph.ldapModule = LdapModule(BriaGraph.settings)
        BriaGraph.pttChannels = PttChannels(BriaGraph.settings)
        BriaGraph.pushToTalk = PushToTalk(BriaGraph.settings)
        BriaGraph.pttConversations = PttConversations()
        BriaGraph.pttService = PttService(BriaGraph.pttConversations)
        // Step 2: contacts, buddies and push-to-talk are ready.
        controllerInitStepsSubject.onNext(2)

        BriaGraph.imData = ImData(context)
        BriaGraph.isComposingSource = IsComposingSource()
        BriaGraph.xmppChatApi = XmppChatApi(BriaGraph.executor, BriaGraph.accounts, BriaGraph.imData, BriaGraph.buddies, BriaGraph.isComposingSource)
        BriaGraph.collaborationController = CollaborationController(context)
        BriaGraph.fileDownloads = FileDownloads(context, BriaGraph.imData)
        BriaGraph.imListAdapterMentionsHelper = ImListAdapterMentionsHelper()
        // Step 3: messaging and file downloads exist, which initInParallel's ensureStarted chain
        // relies on.
        controllerInitStepsSubject.onNext(3)

        // PhoneController gets the processor, not a manager, so it can be built before the SDK
        // thread publishes the SipStackManager into it.
        BriaGraph.phoneController = PhoneController(BriaGraph.sipStackManagerProcessor)
        BriaGraph.provisioning = Provisioning(BriaGraph.settings)
        BriaGraph.broadWorksModule = BroadworksModule(BriaGraph.settings, BriaGraph.accounts)
        BriaGraph.controllerFactory = ControllerFactory()
        controllersCreated = true
        controllerInitStepsSubject.onNext(CONTROLLER_INIT_STEPS)
        // Runs only after controllerFactory and fileDownloads are assigned, since every parallel
        // chain reads them.
        initInParallel()
    }

    private fun initializeSdk(application: Application) {
        val phone = SipPhoneAndroidManager.create(application)
        mSipPhoneAndroid = phone
        // The phone SDK needs no controllers, so it is created before the wait to overlap with
        // controller setup.
        sdkInitStepsSubject.onNext(1)
        // The accounts that the stack registers are created with the controllers.
        controllerInitStepsSubject.filter { it == CONTROLLER_INIT_STEPS }.blockingFirst()
        // If the controllers finished first, the replayed value 4 lets the wait return at once.
        sdkInitStepsSubject.onNext(2)
        // Needs the concrete Accounts assigned on the controller thread, which the wait above
        // guarantees.
        val manager = SipStackManager(phone, BriaGraph.accounts as Accounts)
        mSipStackManager = manager
        sdkInitStepsSubject.onNext(3)
        manager.start()
        sdkInitStepsSubject.onNext(4)
        // The manager is started before it is published, so PhoneController only ever receives a
        // running stack.
        BriaGraph.sipStackManagerProcessor.onNext(manager)
        sdkInitStepsSubject.onNext(5)
        // Set before the final step 6 goes out, so observers reacting to 6 see sdkInit as true.
        sdkInit = true
        sdkInitStepsSubject.onNext(SDK_INIT_STEPS)
    }

    fun destroy() {
        // A failure in any step is logged as non-fatal and skips the remaining steps, including
        // the flag and progress reset.
        try {
            // Disposing stops the merge's handlers from logging or crashing after shutdown.
            initInParallelDisposable?.dispose()
            BriaGraph.cpAnalytics?.destroy()
            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                // The manager was built on the phone SDK, so it is stopped before the SDK is
                // destroyed.
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }
            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
            controllersCreated = false
            sdkInit = false
            // Both streams return to 0, so a later SDK thread's wait blocks until the controllers
            // reach 4 again.
            controllerInitStepsSubject.onNext(0)
            sdkInitStepsSubject.onNext(0)
        } catch (e: Exception) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }
    }
}
