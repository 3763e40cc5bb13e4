package com.lanvino.common

import android.app.Application

import androidx.core.os.UserManagerCompat

import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.modules.BriaGraph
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

import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {
    private const val TAG = "ControllerAndSipStackInitializer"
    private var initInParallelDisposable: Disposable? = null

    // Amount of step tasks in controllers and sdk initialization
    const val CONTROLLER_INIT_STEPS = 4; const val SDK_INIT_STEPS = 6
    /**
     * Serialized so that onNext may be called from more than one thread. Starts at 0 and replays
     * the latest count, so late subscribers see current progress out of CONTROLLER_INIT_STEPS.
     */
    private val controllerInitStepsSubject: Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    val controllerInitStepsObservable: Observable<Int> = controllerInitStepsSubject
    private val sdkInitStepsSubject: Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    val sdkInitStepsObservable: Observable<Int> = sdkInitStepsSubject
    @JvmField
    var controllersCreated = false
    private var mSipStackManager: SipStackManager? = null
    private var mSipPhoneAndroid:SipPhoneAndroid? = null
    private var mLicenseChecker : ILicenseChecker? = null

    var sdkInit = false
    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: ${UserManagerCompat.isUserUnlocked(application)}")

        // Controllers and SDK initialize on separate daemon threads, so neither waits for the
        // other and neither keeps the process alive.
        thread(isDaemon = true, name = "Controller-init-thread") {
            initializeControllers()
        }

        thread(isDaemon = true, name = "SDK-init-thread") {
            initializeSdk(application)
        }
    }

    internal fun initInParallel() {
        Log.d(TAG, "Start init in parallel.")

        // Each inner chain runs its two steps in order on the computation scheduler, but the
        // chains run concurrently with no ordering between them. lastOrError waits until every
        // chain completes; the first error from any chain goes to CrashInDebug and cancels the
        // rest.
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

    fun destroy() {
        // Any exception is only logged; if stopping SipStackManager throws, the SDK destroy below
        // is skipped.
        try {
            // Cancels any parallel init still running before the stack and SDK are torn down.
            initInParallelDisposable?.dispose()
            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }
            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }
    }
}
