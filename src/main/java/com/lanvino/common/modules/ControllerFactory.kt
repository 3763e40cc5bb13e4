package com.lanvino.common.modules

import com.lanvino.common.analytics.cp.CpAnalytics
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.im.xmpp.XmppHandlersRegistration

/**
 * The steps of the start that ControllerAndSipStackInitializer.initInParallel runs once the controllers exist.
 */
class ControllerFactory {
    fun registerObservers() = XmppHandlersRegistration(BriaGraph.accounts, BriaGraph.xmppChatApi).start()

    /** Nothing precedes the SIP stack here: PhoneController follows it from the processor by itself. */
    fun applySipPrecondition() = Unit

    fun applyBeforeDbCopyPrecondition() = BriaGraph.context.getDatabasePath(ImData.DB_NAME).parentFile!!.mkdirs()

    fun copyDb() = BriaGraph.imData.open()

    fun initBeforeDbInit() = BriaGraph.contactsDB.open()

    /** There is no database to copy from an older install, so nothing follows the copy. */
    fun initAfterDbCopy() = Unit

    fun initLowPriority() {
        if (CpAnalytics.Enabled.isCallAnalyticsEnabled(BriaGraph.settings)) {
            BriaGraph.cpAnalytics = CpAnalytics(BriaGraph.context, BriaGraph.executor, BriaGraph.settings, BriaGraph.provisioning,
                    BriaGraph.phoneController, BriaGraph.pttService, BriaGraph.pttConversations, BriaGraph.sipStackManagerProcessor,
                    BriaGraph.contactsApi, BriaGraph.sipBuddies, BriaGraph.xmppBuddies).apply { noteClientLaunch() }
        }
    }

    fun applyAfterDbCopyPrecondition() {
        if (BriaGraph.settings.getStr(ESetting.ProvisioningUsername).isNotEmpty()) BriaGraph.provisioning.login()
    }

    fun applyPostAccountInitPrecondition() = BriaGraph.broadWorksModule.reloadAllBroadWorksData()

    fun applyContactsPrecondition() = BriaGraph.androidContactsRepository.start()
}
