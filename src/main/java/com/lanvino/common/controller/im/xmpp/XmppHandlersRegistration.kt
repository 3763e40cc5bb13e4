package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppFileTransferApi
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.filetransfer.XmppFileTransfers
import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "XmppHandlersRegistration"

/**
 * Makes XmppChatApi (and the group chat, file transfer and remote sync parts) the SDK's handlers
 * of every XMPP account while it is registered; on unregistration drops the account's cached
 * chats. start() registers for the accounts registered already and follows every state change.
 */
class XmppHandlersRegistration(
    private val accounts: IAccounts,
    private val xmppChatApi: XmppChatApi,
    private val chatRoomApi: ChatRoomApi = ChatRoomApi.instance,
    private val fileTransfers: XmppFileTransfers = XmppFileTransfers.instance,
    private val remoteSync: XmppRemoteSync = XmppRemoteSync.instance
) : IAccountObserver {

    /** Account identifier -> the SDK account whose handlers we added */
    private val registered = ConcurrentHashMap<String, XmppAccount>()

    fun start() {
        accounts.attachStateObserver(this)
        accounts.getAccounts(AccountsFilter.XMPP).forEach { onStateChanged(it, it.state) }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        if (account.type != EAccountType.Xmpp) return
        val sdkAccount = account.sdkXmppAccount
        if (state == ERegistrationState.Registered && sdkAccount != null) {
            if (registered.put(account.identifier, sdkAccount) !== sdkAccount) {
                Log.d(TAG, "Handlers for ${sdkAccount.userAtDomain}")
                XmppApiMultiUserChat.get(sdkAccount).addHandler(chatRoomApi)
                XmppFileTransferApi.get(sdkAccount).addHandler(fileTransfers)
                XmppApiChat.get(sdkAccount).addHandler(xmppChatApi)
            }
        } else {
            registered.remove(account.identifier)?.let { old ->
                Log.d(TAG, "No handlers for ${old.userAtDomain}")
                XmppApiChat.get(old).removeHandler(xmppChatApi)
                XmppApiMultiUserChat.get(old).removeHandler(chatRoomApi)
                XmppFileTransferApi.get(old).removeHandler(fileTransfers)
                xmppChatApi.clearCacheForAccount(old)
            }
        }
        remoteSync.setConnected(registered.isNotEmpty())
    }

    override fun onUpdateRequested(account: Account?, changedSettings: MutableSet<EAccountSetting>?) {
    }

    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {
    }
}
