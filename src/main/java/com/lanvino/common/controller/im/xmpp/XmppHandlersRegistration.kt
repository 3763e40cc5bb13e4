/*
 * Keeps the SDK handlers in step with account registration. start attaches as an observer and
 * replays each XMPP account's current state. onStateChanged adds the chat, multi-user chat and
 * file transfer handlers when an account becomes Registered, and removes them when it leaves that
 * state. The registered map records which SDK account received handlers, and whether it is empty
 * drives XmppRemoteSync's connected state.
 */
package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppFileTransferApi
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.filetransfer.XmppFileTransfers
import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.settings.branding.EAccountType
import java.util.concurrent.ConcurrentHashMap

/**
 * Makes XmppChatApi, the chat rooms, file transfers and remote sync the SDK's handlers of every XMPP account while
 * it is registered; on unregistration drops the account's cached chats.
 */
class XmppHandlersRegistration(private val accounts: IAccounts, private val xmppChatApi: XmppChatApi) : IAccountObserver {
    /** Account identifier -> the SDK account whose handlers were added */
    private val registered = ConcurrentHashMap<String, XmppAccount>()
    /**
     * These are read once at construction, so the same handler objects that are added are later
     * removed.
     */
    private val chatRoomApi = ChatRoomApi.instance
    private val fileTransfers = XmppFileTransfers.instance
    private val remoteSync = XmppRemoteSync.instance

    fun start() {
        // Attaching before the replay means a change during the replay is still delivered; a
        // repeated Registered state is absorbed by the check in onStateChanged.
        accounts.attachStateObserver(this)
        accounts.getAccounts(AccountsFilter.XMPP).forEach { onStateChanged(it, it.state) }
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        if (account.type != EAccountType.Xmpp) return
        val sdk = account.sdkXmppAccount
        if (state == ERegistrationState.Registered && sdk != null) {
            // put returns the previous SDK account. Handlers are added only when it differs, so a
            // repeated Registered state for the same SDK object adds nothing.
            if (registered.put(account.identifier, sdk) !== sdk) {
                XmppApiMultiUserChat.get(sdk).addHandler(chatRoomApi)
                XmppFileTransferApi.get(sdk).addHandler(fileTransfers)
                XmppApiChat.get(sdk).addHandler(xmppChatApi)
            }
        } else registered.remove(account.identifier)?.let { old ->
            XmppApiChat.get(old).removeHandler(xmppChatApi)
            XmppApiMultiUserChat.get(old).removeHandler(chatRoomApi)
            XmppFileTransferApi.get(old).removeHandler(fileTransfers)
            // Clears the cache for the SDK account that received handlers, taken from the map.
            xmppChatApi.clearCacheForAccount(old)
        }
        // XmppRemoteSync passes this value through distinctUntilChanged, so repeated values emit
        // nothing.
        remoteSync.setConnected(registered.isNotEmpty())
    }
}
