package com.lanvino.common.controller.provisioning.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.lanvino.standin.ProvisioningServer
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Logs in to the provisioning server named in settings with the provisioning username and
 * password from settings, and publishes the login state.
 */
class Provisioning(private val settings: ISettingsReader<ESetting>) {

    private val loginStateProcessor = BehaviorProcessor.createDefault(EProvisioningState.LoggedOut)
    private val observers = CopyOnWriteArrayList<IProvisioningObserver>()

    val loginStateFlowable: Flowable<EProvisioningState>
        get() = loginStateProcessor

    val loginState: EProvisioningState
        get() = loginStateProcessor.value!!

    fun attachObserver(observer: IProvisioningObserver) {
        observers.addIfAbsent(observer)
    }

    fun detachObserver(observer: IProvisioningObserver) {
        observers.remove(observer)
    }

    /**
     * One login attempt, on the calling thread. Ends in LoggedIn or LoginFailed; an unknown
     * server, an empty username or wrong credentials fail.
     */
    @Synchronized
    fun login(): Boolean {
        setState(EProvisioningState.LoggingIn)
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val serverName = settings.getStr(ESetting.ProvisioningServerUrl)
        val server = ProvisioningServer.get(serverName)
        val ok = when {
            username.isEmpty() -> false
            server == null -> {
                Log.w(TAG, "No provisioning server at $serverName")
                false
            }
            else -> server.login(username, password)
        }
        Log.d(TAG, "Login of $username: " + if (ok) "ok" else "failed")
        setState(if (ok) EProvisioningState.LoggedIn else EProvisioningState.LoginFailed)
        return ok
    }

    @Synchronized
    fun logout() {
        setState(EProvisioningState.LoggedOut)
    }

    private fun setState(state: EProvisioningState) {
        loginStateProcessor.onNext(state)
        for (observer in observers) observer.onProvisioningStateChanged(state)
    }

    companion object {
        private const val TAG = "Provisioning"
    }
}
