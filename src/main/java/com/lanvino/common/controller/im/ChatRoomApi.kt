/*
 * Creates, joins and stores XMPP multi-user rooms, sends and receives their messages, and tracks
 * who is typing. An outgoing message is saved first with a "PENDING-" external id. pendingSends
 * then maps the SDK send handle to the stored id until onRoomMessageSent sets the stanza id and
 * marks it sent. SDK callbacks that write the store move onto the injected executor, while create
 * and join run on the io scheduler. storeRoom looks up by account and room JID, so invites,
 * messages and explicit joins share one row.
 */
package com.lanvino.common.controller.im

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
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/** Group chats and named rooms over the SDK's multi-user chat, stored in ChatRepo; the room handler of every XMPP account. */
class ChatRoomApi(private val executor: Executor, private val imData: ImData, private val isComposingSource: IsComposingSource) :
    XmppMultiUserChatHandler {

    data class ChatRoomState(val chatRoomId: Long, val joined: Boolean)

    /**
     * Serialized, so emissions from the executor and io threads do not overlap.
     */
    private val stateSubject = PublishSubject.create<ChatRoomState>().toSerialized()
    /**
     * Emits joined = true only when storeRoom inserts a new row; finding an existing room emits
     * nothing.
     */
    val onChatRoomStateObservable: Observable<ChatRoomState> = stateSubject
    private val repo = imData.chatRepo

    /** SDK send handle -> stored message id */
    private val pendingSends = ConcurrentHashMap<Int, Long>()
    /**
     * Room id to the nicknames currently composing there.
     */
    private val typing = ConcurrentHashMap<Long, MutableSet<String>>()

    /** A group chat of the buddy keys' local account with the peers they name. */
    fun createGroupChat(buddyKeys: List<String>): Single<ChatRoom> = Single.fromCallable {
        // The account comes from the first key that parses; if none parses, firstNotNullOf throws
        // and the Single fails. Keys that don't parse are also left out of members.
        val accountId = buddyKeys.firstNotNullOf { BuddyKeyUtils.getAccountIdFromNewBuddyKey(it) }
        val members = buddyKeys.mapNotNull { BuddyKeyUtils.getImAdressFromNewBuddyKey(it) }
        // sdkAccount throws when the account is not registered, which also fails the Single.
        storeRoom(accountId, XmppApiMultiUserChat.get(sdkAccount(accountId)).createGroupChat(members))
    }.subscribeOn(Schedulers.io())

    /** Joins the room an invite message names ("xmpp:room@conference.example.com?join"). */
    fun joinRoom(invite: InstantMessageData): Single<ChatRoom> = Single.fromCallable {
        val roomJid = invite.message.trim().removePrefix("xmpp:").substringBefore('?')
        // Throws when the invite's conversation no longer exists, failing the Single.
        val accountId = imData.getConversationById(invite.getConversationId())!!.accountId
        storeRoom(accountId, XmppApiMultiUserChat.get(sdkAccount(accountId)).joinRoom(roomJid), ChatRoom.Kind.ChatRoom, roomJid.substringBefore('@'))
    }.subscribeOn(Schedulers.io())

    fun sendMessage(chatRoom: ChatRoom, text: String) {
        val now = System.currentTimeMillis()
        // The 0 id is replaced by addMessageBlocking, run via also before sendStoredMessage sees
        // the message. The jid is the room JID with the user's own nickname.
        sendStoredMessage(Message(0, chatRoom.id, ChatType.CHAT_ROOM, MessageStatus.OUTGOING_SENDING, now, now, text, "PENDING-" + UUID.randomUUID(),
            false, null, MessageReadState.READ, chatRoom.chatKey.getFullJid(), Message.DIRECTION_OUTGOING, null).also(repo::addMessageBlocking))
    }

    /** Sends a stored message (e.g. a finished upload's link); not sent (3) while the account is not registered. */
    fun sendStoredMessage(message: Message) {
        // Null when the room row is gone or its account is not registered.
        val sdkRoom = imData.getChatRoom(message.chatId)?.let(::sdkRoom)
        // The status is saved before sending, so a message that cannot go out stays stored as
        // failed.
        message.status = if (sdkRoom == null) MessageStatus.OUTGOING_FAILED else MessageStatus.OUTGOING_SENDING
        repo.updateMessage(message)
        if (sdkRoom != null) pendingSends[sdkRoom.sendMessage(message.text)] = message.id
    }

    fun setComposing(chatRoom: ChatRoom, composing: Boolean) {
        sdkRoom(chatRoom)?.setComposing(composing)
    }

    fun isSomebodyTyping(chatKey: ChatRoom.ChatKey, chatId: Long) = typing[chatId]?.isNotEmpty() == true

    /**
     * error() throws IllegalStateException.
     */
    private fun sdkAccount(accountId: String) = XmppRemoteSync.sdkAccountOf(accountId) ?: error("$accountId is not registered")

    private fun sdkRoom(room: ChatRoom) =
        XmppRemoteSync.sdkAccountOf(room.accountId)?.let { XmppApiMultiUserChat.get(it).getRoom(room.chatKey.roomJid) }

    private fun storeRoom(accountId: String, sdkRoom: XmppMultiUserChat, kind: ChatRoom.Kind = ChatRoom.Kind.GroupChat, name: String = ""): ChatRoom {
        // Returning the stored room keeps one row per account and room JID.
        repo.getChatRoomByJid(accountId, sdkRoom.roomJid)?.let { return it }
        val room = ChatRoom(accountId = accountId, kind = kind, name = name, chatKey = ChatRoom.ChatKey(sdkRoom.roomJid, sdkRoom.nickname),
            members = ChatRoom.Members(accountId, sdkRoom.members))
        repo.addChatRoomBlocking(room)
        stateSubject.onNext(ChatRoomState(room.id, true))
        return room
    }

    /**
     * Rooms are keyed by the SDK account's user@domain, the same value that buddy keys carry as
     * the account part.
     */
    private val XmppMultiUserChat.accountId get() = api.account.userAtDomain

    override fun onInvited(room: XmppMultiUserChat, inviterBareJid: String) {
        executor.execute { storeRoom(room.accountId, room) }
    }

    override fun onRoomMessage(room: XmppMultiUserChat, fromNickname: String, fromBareJid: String, stanzaId: String, text: String, timeMs: Long) {
        executor.execute {
            // The room is stored even when the message is a duplicate.
            val stored = storeRoom(room.accountId, room)
            // Looking up the stanza id means a message delivered twice is stored once.
            if (repo.getMessageByExternalId(stanzaId) != null) return@execute
            repo.addMessageBlocking(Message(0, stored.id, ChatType.CHAT_ROOM, MessageStatus.INCOMING_UNREAD, timeMs, timeMs, text, stanzaId,
                false, null, MessageReadState.UNREAD, "${room.roomJid}/$fromNickname", Message.DIRECTION_INCOMING, fromNickname))
        }
    }

    override fun onRoomMessageSent(room: XmppMultiUserChat, handle: Int, stanzaId: String) {
        executor.execute {
            // An unknown or already handled handle is ignored.
            val message = pendingSends.remove(handle)?.let(repo::getMessageByIdSynchronously) ?: return@execute
            message.status = MessageStatus.OUTGOING_SENT
            message.externalId = stanzaId
            repo.updateMessage(message)
        }
    }

    /**
     * Runs on the SDK's callback thread, not the executor; a room that is not stored is ignored.
     */
    override fun onParticipantComposing(room: XmppMultiUserChat, nickname: String, composing: Boolean) {
        val stored = repo.getChatRoomByJid(room.accountId, room.roomJid) ?: return
        val set = typing.getOrPut(stored.id) { ConcurrentHashMap.newKeySet() }
        if (composing) set.add(nickname) else set.remove(nickname)
        // The conversation counts as composing while any nickname remains in the set.
        isComposingSource.setIsComposing(ConversationId.ChatRoomId(stored.id), set.isNotEmpty())
    }

    companion object {
        /**
         * Rebuilt whenever BriaGraph holds a new ImData.
         */
        private val holder = GraphInstance { ChatRoomApi(BriaGraph.executor, BriaGraph.imData, BriaGraph.isComposingSource) }

        /** The instance of the current start. */
        val instance: ChatRoomApi get() = holder.get()
    }
}
