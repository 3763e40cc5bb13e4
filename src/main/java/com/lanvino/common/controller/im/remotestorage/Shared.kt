/*
 * Translates remote-sync items into local IM fields: status codes in both directions, local and
 * remote addresses, account type and chat type. Direction is decided by isItemCreatedByAccount,
 * which most helpers call first to choose between from and to. Item types other than 0 and 2 make
 * the type mappers throw.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.SipAddressUtils
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

// Used to map to right state for UI & RemoteSync use
private const val OUTGOING_SENT_REMOTE_SYNC_STATE = 0
private const val OUTGOING_DELIVERED_REMOTE_SYNC_STATE = 6
private const val OUTGOING_SEEN_REMOTE_SYNC_STATE = 10
private const val INCOMING_REMOTE_SYNC_STATE = 1

/**
 * Outgoing remote states 6 and 10 map to DELIVERED and SEEN; 0 and any other value fall back to
 * SENT. Incoming items ignore state and use only itemRead.
 */
fun getImStatus(item: RemoteSyncItem): Int {
    return if (isItemCreatedByAccount(item)) {

        // Outgoing message
        when (item.state) {
            OUTGOING_DELIVERED_REMOTE_SYNC_STATE -> MessageStatus.OUTGOING_DELIVERED
            OUTGOING_SEEN_REMOTE_SYNC_STATE -> MessageStatus.OUTGOING_SEEN
            else -> MessageStatus.OUTGOING_SENT
        }
    } else {

        // Incoming message
        if (item.itemRead) {
            11
        } else {
            MessageStatus.INCOMING_UNREAD
        }
    }
}

/**
 * This is the inverse of getImStatus for outgoing messages. Incoming ones always send 1 whatever
 * their read status, so read state does not round-trip through state.
 */
fun getRemoteSyncState(item: InstantMessageData): Int {
    return if (item.isIncoming) {
        INCOMING_REMOTE_SYNC_STATE
    } else {
        when (item.status) {
            MessageStatus.OUTGOING_DELIVERED -> OUTGOING_DELIVERED_REMOTE_SYNC_STATE
            MessageStatus.OUTGOING_SEEN -> OUTGOING_SEEN_REMOTE_SYNC_STATE
            else -> OUTGOING_SENT_REMOTE_SYNC_STATE
        }
    }
}

/**
 * The peer is the recipient for the account's own items and the sender otherwise; parseLocalAdr
 * below is its mirror.
 */
fun parseRemoteAdr(item: RemoteSyncItem): String =
    if (isItemCreatedByAccount(item)) item.to else item.from

fun parseLocalAdr(item: RemoteSyncItem): String =
    if (isItemCreatedByAccount(item)) item.from else item.to

fun parseAccount(item: RemoteSyncItem): String = item.account.substringAfter(':')

/**
 * The account is the text after its first colon, or all of it if there is none; for example
 * "sip:x@y" gives "x@y". The sender may match either that or its removeDomain form.
 */
fun isItemCreatedByAccount(item: RemoteSyncItem) =
    item.from == parseAccount(item) || item.from == SipAddressUtils.removeDomain(parseAccount(item))

fun createBuddyKeyFromItem(item: RemoteSyncItem): String {
    val accountType = parseImItemType(item)
    return BuddyKeyUtils.getNewBuddyKey(
        accountType,
        parseLocalAdr(item),
        parseRemoteAdr(item)
    )
}

/**
 * error throws IllegalStateException for any other item type. mapSyncTypeToChatType below uses the
 * same two codes.
 */
fun parseImItemType(item: RemoteSyncItem): EAccountType {
    return when (item.itemType) {
        0 -> EAccountType.Xmpp
        2 -> EAccountType.SmsApi
        else -> error("$item is not im sync item")
    }
}

/**
 * Maps the sync item type to the matching chat type
 */
fun mapSyncTypeToChatType(item: RemoteSyncItem): ChatType = when (item.itemType) {
    0 -> ChatType.XMPP
    2 -> ChatType.SMS_API
    else -> error("Unhandled case!")
}
