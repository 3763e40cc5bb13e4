/*
 * Runs login attempts against the provisioning server and publishes each result in two ways:
 * through a BehaviorProcessor that starts at LoggedOut, and through the attached observers. The
 * processor is updated before the observers are called, so an observer that reads loginState sees
 * the new value.
 */
package com.lanvino.common.controller.provisioning.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.standin.ProvisioningServer
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import java.util.concurrent.CopyOnWriteArrayList

/** Logs in to the provisioning server named in settings with the provisioning username and password from settings. */
class Provisioning(private val settings: ISettingsReader<ESetting>) {
    private val loginStateProcessor = BehaviorProcessor.createDefault(EProvisioningState.LoggedOut)
    private val observers = CopyOnWriteArrayList<IProvisioningObserver>()

    val loginStateFlowable: Flowable<EProvisioningState> get() = loginStateProcessor

    /**
     * Not null: the processor is created with a default and given only non-null states.
     */
    val loginState: EProvisioningState get() = loginStateProcessor.value!!

    fun attachObserver(observer: IProvisioningObserver) = observers.add(observer)

    fun detachObserver(observer: IProvisioningObserver) = observers.remove(observer)

    /** One attempt, on the calling thread; ends in LoggedIn or LoginFailed. */
    @Synchronized
    fun login(): Boolean {
        // A URL with no server, or a login that returns anything but true, counts as a failure.
        val ok = ProvisioningServer.get(settings.getStr(ESetting.ProvisioningServerUrl))
                ?.login(settings.getStr(ESetting.ProvisioningUsername), settings.getStr(ESetting.ProvisioningPassword)) == true
        val state = if (ok) EProvisioningState.LoggedIn else EProvisioningState.LoginFailed
        loginStateProcessor.onNext(state)
        observers.forEach { it.onProvisioningStateChanged(state) }
        return ok
    }
}
