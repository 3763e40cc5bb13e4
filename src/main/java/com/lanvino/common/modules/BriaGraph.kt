/*
 * Holds the app's shared objects as global properties that startup assigns. Code without injected
 * dependencies reads them directly, such as ControllerFactory, presenters and the download-cancel
 * receiver. Most are lateinit, so reading one before startup assigns it throws
 * UninitializedPropertyAccessException. ldapModule and cpAnalytics are nullable instead and may
 * stay null.
 */
package com.lanvino.common.modules

import android.app.Application

import com.lanvino.common.analytics.cp.CpAnalytics
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.accounts.core.IAccounts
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
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.uiframework.branding.Branding

import io.reactivex.processors.BehaviorProcessor

import java.util.concurrent.Executor

/**
 * The single instances of the app, created by ControllerAndSipStackInitializer.
 */
object BriaGraph {
    /**
     * An Application context, so keeping it in this object holds no activity alive;
     * AbstractPresenter.context and ControllerFactory's getDatabasePath call read it.
     */
    lateinit var context: Application
    lateinit var executor: Executor
    /**
     * PushToTalk, PttChannels, Branding and ControllerFactory each read the same Settings when
     * they need a value.
     */
    lateinit var settings: Settings
    lateinit var accounts: IAccounts
    lateinit var branding: Branding
    lateinit var guiVisibilityStore: GuiVisibilityStore
    lateinit var permissionChecker: PermissionChecker
    lateinit var networkStateReceiver: NetworkStateReceiver
    lateinit var pushToTalk: PushToTalk
    lateinit var pttChannels: PttChannels
    lateinit var pttConversations: PttConversations
    lateinit var pttService: PttService
    lateinit var broadWorksModule: BroadworksModule
    /**
     * May be absent, so every caller must handle null.
     */
    var ldapModule: LdapModule? = null
    lateinit var xmppBuddies: XmppBuddies
    lateinit var sipBuddies: SipBuddies
    lateinit var buddies: Buddies
    lateinit var contactsDB: ContactsDB
    lateinit var contactsApi: ContactsApi
    lateinit var androidContactsRepository: AndroidContactsRepository
    lateinit var imData: ImData
    lateinit var xmppChatApi: XmppChatApi
    lateinit var isComposingSource: IsComposingSource
    lateinit var collaborationController: CollaborationController
    lateinit var fileDownloads: FileDownloads
    lateinit var imListAdapterMentionsHelper: ImListAdapterMentionsHelper
    lateinit var phoneController: PhoneController
    lateinit var provisioning: Provisioning
    /**
     * Assigned by ControllerFactory.initLowPriority only when call analytics are enabled, so null
     * means disabled or not yet started.
     */
    var cpAnalytics: CpAnalytics? = null
    /**
     * Created eagerly, unlike the rest, so subscribers may attach before any SipStackManager
     * exists; they receive the latest one once emitted, then each later one.
     */
    val sipStackManagerProcessor: BehaviorProcessor<SipStackManager> = BehaviorProcessor.create()
    /**
     * Its steps read many fields above, so those must be assigned before a step runs; for example,
     * copyDb needs imData.
     */
    lateinit var controllerFactory: ControllerFactory
}
