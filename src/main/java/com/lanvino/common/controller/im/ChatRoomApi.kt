package com.lanvino.common.controller.im

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

private const val TAG = "ChatRoomApi"

/**
 * Group chats over the SDK's multi-user chat: creates them, stores them (ChatRoom of kind
 * GroupChat) and their messages, sends, and stores what the other members send. It is the SDK's
 * multi-user chat handler for every XMPP account (see XmppHandlersRegistration).
 */
class ChatRoomApi(
    private val executor: Executor,
    private val imData: ImData,
    private val isComposingSource: IsComposingSource,
    private val sdkAccountOf: (String) -> XmppAccount?
) : XmppMultiUserChatHandler {

    data class ChatRoomState(val chatRoomId: Long, val joined: Boolean)

    private val stateSubject = PublishSubject.create<ChatRoomState>().toSerialized()
    val onChatRoomStateObservable: Observable<ChatRoomState> = stateSubject

    /** SDK send handle -> stored message id */
    private val pendingSends = ConcurrentHashMap<Int, Long>()
    private val typing = ConcurrentHashMap<Long, MutableSet<String>>()

    /**
     * Creates a group chat of the local account the buddy keys belong to with the peers they name.
     */
    fun createGroupChat(buddyKeys: List<String>): Single<ChatRoom> = Single.fromCallable {
        val accountId = buddyKeys.firstNotNullOfOrNull { BuddyKeyUtils.getAccountIdFromNewBuddyKey(it) }
            ?: error("No account in $buddyKeys")
        val sdkAccount = sdkAccountOf(accountId) ?: error("Account $accountId is not registered")
        val members = buddyKeys.mapNotNull { BuddyKeyUtils.getImAdressFromNewBuddyKey(it) }
        val sdkRoom = XmppApiMultiUserChat.get(sdkAccount).createGroupChat(members)
        storeRoom(accountId, sdkRoom)
    }.subscribeOn(Schedulers.io())

    /**
     * Joins the room an invite message names ("xmpp:room@conference.example.com?join") with the
     * account of the invite's conversation.
     */
    fun joinRoom(invite: InstantMessageData): Single<ChatRoom> = Single.fromCallable {
        val roomJid = ROOM_INVITE.matchEntire(invite.message.trim())?.groupValues?.get(1) ?: error("Not an invite: ${invite.id}")
        val conversation = imData.getConversationById(invite.getConversationId()) ?: error("No conversation for ${invite.id}")
        val sdkAccount = sdkAccountOf(conversation.accountId) ?: error("Account ${conversation.accountId} is not registered")
        val sdkRoom = XmppApiMultiUserChat.get(sdkAccount).joinRoom(roomJid)
        storeRoom(conversation.accountId, sdkRoom, ChatRoom.Kind.ChatRoom, roomJid.substringBefore('@'))
    }.subscribeOn(Schedulers.io())

    /** Stores and sends a text message to the room. */
    fun sendMessage(chatRoom: ChatRoom, text: String) {
        val now = System.currentTimeMillis()
        val message = Message(
            0, chatRoom.id, ChatType.CHAT_ROOM, MessageStatus.OUTGOING_SENDING, now, now, text,
            "PENDING-" + UUID.randomUUID(), false, null, MessageReadState.READ,
            chatRoom.chatKey.getFullJid(), Message.DIRECTION_OUTGOING, null
        )
        imData.chatRepo.addMessageBlocking(message)
        sendStoredMessage(message)
    }

    /** Sends a message that is already stored (e.g. a finished upload's link). */
    fun sendStoredMessage(message: Message) {
        val room = imData.getChatRoom(message.chatId) ?: return
        val sdkRoom = sdkRoom(room)
        if (sdkRoom == null) {
            message.status = MessageStatus.OUTGOING_FAILED
            imData.chatRepo.updateMessage(message)
            return
        }
        message.status = MessageStatus.OUTGOING_SENDING
        imData.chatRepo.updateMessage(message)
        pendingSends[sdkRoom.sendMessage(message.text)] = message.id
    }

    fun setComposing(chatRoom: ChatRoom, composing: Boolean) {
        sdkRoom(chatRoom)?.setComposing(composing)
    }

    /** Whether another member is typing in the room now; also published on IsComposingSource. */
    fun isSomebodyTyping(chatKey: ChatRoom.ChatKey, chatId: Long): Boolean {
        val somebody = typing[chatId]?.isNotEmpty() == true
        isComposingSource.setIsComposing(ConversationId.ChatRoomId(chatId), somebody)
        return somebody
    }

    private fun sdkRoom(room: ChatRoom): XmppMultiUserChat? =
        sdkAccountOf(room.accountId)?.let { XmppApiMultiUserChat.get(it).getRoom(room.chatKey.roomJid) }

    private fun storeRoom(
        accountId: String,
        sdkRoom: XmppMultiUserChat,
        kind: ChatRoom.Kind = ChatRoom.Kind.GroupChat,
        name: String = ""
    ): ChatRoom {
        imData.chatRepo.getChatRoomByJid(accountId, sdkRoom.roomJid)?.let { return it }
        val room = ChatRoom(
            accountId = accountId,
            kind = kind,
            name = name,
            chatKey = ChatRoom.ChatKey(sdkRoom.roomJid, sdkRoom.nickname),
            members = ChatRoom.Members(accountId, sdkRoom.members),
            joined = true
        )
        imData.chatRepo.addChatRoomBlocking(room)
        stateSubject.onNext(ChatRoomState(room.id, true))
        return room
    }

    ////// XmppMultiUserChatHandler

    override fun onInvited(room: XmppMultiUserChat, inviterBareJid: String) {
        executor.execute {
            Log.d(TAG, "Invited to ${room.roomJid} by $inviterBareJid")
            storeRoom(room.api.account.userAtDomain, room)
        }
    }

    override fun onRoomMessage(room: XmppMultiUserChat, fromNickname: String, fromBareJid: String, stanzaId: String, text: String, timeMs: Long) {
        executor.execute {
            val stored = storeRoom(room.api.account.userAtDomain, room)
            if (imData.chatRepo.getMessageByExternalId(stanzaId) != null) return@execute
            typing[stored.id]?.remove(fromNickname)
            val message = Message(
                0, stored.id, ChatType.CHAT_ROOM, MessageStatus.INCOMING_UNREAD, timeMs, timeMs, text, stanzaId,
                false, null, MessageReadState.UNREAD, "${room.roomJid}/$fromNickname", Message.DIRECTION_INCOMING, fromNickname
            )
            imData.chatRepo.addMessageBlocking(message)
        }
    }

    override fun onRoomMessageSent(room: XmppMultiUserChat, handle: Int, stanzaId: String) {
        executor.execute {
            val id = pendingSends.remove(handle) ?: return@execute
            val message = imData.chatRepo.getMessageByIdSynchronously(id) ?: return@execute
            message.status = MessageStatus.OUTGOING_SENT
            message.externalId = stanzaId
            imData.chatRepo.updateMessage(message)
        }
    }

    override fun onParticipantComposing(room: XmppMultiUserChat, nickname: String, composing: Boolean) {
        val stored = imData.chatRepo.getChatRoomByJid(room.api.account.userAtDomain, room.roomJid) ?: return
        val set = typing.getOrPut(stored.id) { ConcurrentHashMap.newKeySet() }
        if (composing) set.add(nickname) else set.remove(nickname)
        isComposingSource.setIsComposing(ConversationId.ChatRoomId(stored.id), set.isNotEmpty())
    }

    companion object {
        private val ROOM_INVITE = Regex("^xmpp:([^\\s?]+@[^\\s?]+)\\?join$")

        private val holder = GraphInstance {
            ChatRoomApi(BriaGraph.executor, BriaGraph.imData, BriaGraph.isComposingSource, XmppRemoteSync::sdkAccountOf)
        }

        /** The instance of the current start. */
        val instance: ChatRoomApi get() = holder.get()
    }
}
