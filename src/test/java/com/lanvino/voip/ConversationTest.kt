/*
 * Opens one-on-one and group conversations in MainActivity and checks them through what their rows
 * render. A conversation is opened by a key in a bundle, where "Xmpp|A|B" is account A's
 * conversation with B. Several activities can be open at once, one per side. texts reduces each
 * freshly bound row to a string made of its holder class, bubble position, text and visible status
 * icon, and the tests poll those strings. Message statuses and typing state are read directly from
 * BriaGraph.imData and isComposingSource.
 */
package com.lanvino.voip

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ActionMode
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.ChatRoomApi
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData.InstantMessageDataBuilder
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.im.ConvAdapter
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Conversations opened as the app opens them, between the two local XMPP accounts. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    /**
     * There is no awaitStart here; each test calls TestApp.awaitStart before its first open.
     */
    private fun open(args: Bundle): MainActivity {
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == ERegistrationState.Registered } }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.await { a.findViewById<View>(R.id.dialer_root) != null }
        a.showConversation(args)
        return a
    }

    private fun open(key: String) = open(Bundle().apply { putStringArrayList("BUDDY_IDS", arrayListOf(key)) })

    private fun title(a: MainActivity) = a.findViewById<TextView>(R.id.conversation_title).text.toString()

    private fun list(a: MainActivity) = a.findViewById<RecyclerView>(R.id.conversation_list)

    private fun rows(a: MainActivity) = list(a).let { l ->
        val ad = l.adapter!!
        // Each holder gets its item's own view type and is bound on its own, so every item is
        // reached whether it is laid out or not.
        List(ad.itemCount) { i -> ad.createViewHolder(l, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) } }
    }

    /** Each row bound anew: "holder:bubble:text:status". */
    private fun texts(a: MainActivity) = rows(a).map { h ->
        val v = h.itemView
        // The drawable's source resource name is cut after its last underscore, so a resource
        // named x_top gives ":top"; a null drawable gives "".
        fun res(d: Drawable?) = d?.let { ":" + a.resources.getResourceEntryName(shadowOf(it).createdFromResId).substringAfterLast('_') } ?: ""
        // The status icon is the right-hand compound drawable (index 2) of the status text, and it
        // counts only while that text is visible.
        val status = v.findViewById<TextView>(R.id.im_item_status_text)?.takeIf { it.visibility == View.VISIBLE }
        h.javaClass.simpleName + res(v.findViewById<View>(R.id.im_item_bubble)?.background) +
                (v.findViewById<TextView>(R.id.im_item_text)?.let { ":" + it.text } ?: "") + res(status?.compoundDrawables?.get(2))
    }

    private fun send(a: MainActivity, text: String) {
        a.findViewById<EditText>(R.id.message_text_input).setText(text)
        a.findViewById<View>(R.id.send_message).performClick()
    }

    @Test
    fun messageArrivesStatusesAdvanceTypingReachesBobAndAnOfflineMessageIsResent() {
        TestApp.awaitStart()
        val statuses = CopyOnWriteArrayList<Int>()
        // Subscribed before any activity exists, this records the statuses of outgoing messages
        // from every conversation and drops a value equal to the last one recorded, so each step
        // appears once.
        BriaGraph.imData.messageChanged.subscribe { c ->
            BriaGraph.imData.getMessageById(c.messageId)?.takeIf { !it.isIncoming }?.let { if (statuses.lastOrNull() != it.status) statuses += it.status }
        }
        val bob = open("Xmpp|bob@example.com|alice@example.com")
        val alice = open("Xmpp|alice@example.com|bob@example.com")
        send(alice, "hi bob")
        TestApp.await { texts(bob).lastOrNull() == "Incoming:top:hi bob" && texts(alice).last() == "Outgoing:top:hi bob:seen" }

        val bobSide = ConversationId.OneOnOneId(BriaGraph.imData.getConversationByRemoteKeyAndType("Xmpp|bob@example.com|alice@example.com", 1)!!.id)
        // Typing state is read on the receiving side's conversation: text in the sender's input
        // sets it, and clearing the input unsets it.
        val typing = { BriaGraph.isComposingSource.isComposing(bobSide) }
        alice.findViewById<EditText>(R.id.message_text_input).setText("la")
        TestApp.await(typing)
        alice.findViewById<EditText>(R.id.message_text_input).setText("")
        TestApp.await { !typing() }

        // offline: stored as not sent (3); its error text resends it once the account is back
        val stack = BriaGraph.sipStackManagerProcessor.value!!
        stack.stop()
        send(alice, "later")
        // Sent while the stack is stopped, the message shows as failed, with a bottom bubble
        // because it follows the earlier message from the same side.
        TestApp.await { texts(alice).last() == "Outgoing:bottom:later:failed" }
        stack.start()
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == ERegistrationState.Registered } }
        // Clicking the error text resends the message; the account must be registered again first,
        // hence the wait above.
        rows(alice).last().itemView.findViewById<View>(R.id.im_item_error_text).performClick()
        TestApp.await { texts(bob).last() == "Incoming:bottom:later" && texts(alice).last() == "Outgoing:bottom:later:seen" }
        // A full run 1, 2, 4, 6 for the first message, 3 for the offline send, then the same run
        // again for the resend.
        assertEquals(listOf(1, 2, 4, 6, 3, 1, 2, 4, 6), statuses)
    }

    @Test
    fun eachRowKindStandsForItsMessageAndSearchShowsMatches() {
        TestApp.awaitStart()
        val conversation = BriaGraph.xmppChatApi.getOrPutConversation("alice@example.com", "carol@example.com")
        // Two days ago at hour 12, keeping the current minute and second.
        val noon = Calendar.getInstance().apply { add(Calendar.DATE, -2); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        // Each pair is (status, text). Time noon + index keeps insertion order. The two status-10
        // messages move 2 × 86,400,000 ms later, onto today, behind a third date divider.
        listOf(11 to "a", 11 to "b", 11 to "c", 4 to "d", 11 to "https://conf.example.com/collab/r1",
                11 to "xmpp:r@conference.example.com?join", 10 to "e", 10 to "be").forEachIndexed { i, (s, m) ->
            BriaGraph.imData.addMessageBlocking(InstantMessageDataBuilder().setConversationId(conversation.id).setStatus(s).setMessage(m)
                    .setRemoteAddress("carol@example.com").setTime(noon + i + if (s == 10) 2 * 86_400_000 else 0).createInstantMessageData())
        }
        val a = open("Xmpp|alice@example.com|carol@example.com")
        TestApp.await { (list(a).adapter as ConvAdapter).items.firstOrNull() === MessageListItemData.NoMoreMessagesDivider }
        // The three status-11 messages group as top, mid and bottom; the status-4 one is outgoing;
        // the link and the join URI become Conference and Room rows; the status-10 pair follows an
        // UnreadBar.
        assertEquals(listOf("DateTimeDivider", "DateTimeDivider", "Incoming:top:a", "Incoming:mid:b", "Incoming:bottom:c",
                "Outgoing:top:d", "Conference", "Room", "DateTimeDivider", "UnreadBar", "Incoming:top:e", "Incoming:bottom:be"), texts(a))
        // carol is outside the roster; the conversation alone shows
        assertEquals(listOf("carol@example.com", "carol@example.com: Join my conference", false), listOf(title(a),
                rows(a)[6].itemView.findViewById<TextView>(R.id.im_item_title).text.toString(), a.findViewById<View>(R.id.dialer_root).isShown))

        // Typing "b" replaces the list with two FilteredMessage rows, and clicking the second
        // returns the full 12 rows.
        a.findViewById<EditText>(R.id.conversation_search).setText("b")
        TestApp.await { texts(a) == listOf("FilteredMessage", "FilteredMessage") }
        rows(a)[1].itemView.performClick()
        TestApp.await { texts(a).size == 12 }

        val room = ChatRoomApi.instance.createGroupChat(listOf("Xmpp|alice@example.com|bob@example.com")).blockingGet()
        // A local-direction message in a room created with a single buddy key renders as InfoText
        // under a GroupChatHeader.
        BriaGraph.imData.chatRepo.addMessageBlocking(Message(chatId = room.id, type = ChatType.CHAT_ROOM, time = noon, modTime = noon,
                text = "bob joined", externalId = "j", isFileUpload = false, filePath = null, readState = MessageReadState.READ,
                jid = "", direction = Message.DIRECTION_LOCAL, senderName = null))
        a.showConversation(Bundle().apply { putLong("SHOW_CHAT_ROOM_EXTRA_ID", room.id) })
        TestApp.await { texts(a) == listOf("GroupChatHeader", "DateTimeDivider", "InfoText") }
        assertEquals("bob", title(a))
    }

    @Test
    fun pasteAndClearIsOfferedWithTheFlagAndEmptiesTheClipboard() {
        TestApp.awaitStart()
        val a = open("Xmpp|alice@example.com|bob@example.com")
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "pasted"))
        val input = a.findViewById<EditText>(R.id.message_text_input)
        // Each call starts a new floating action mode from the input's insertion callback, so its
        // menu reflects the current FeatureFlushAfterPasted value; the !! fails if no mode starts.
        fun mode() = input.startActionMode(input.customInsertionActionModeCallback, ActionMode.TYPE_FLOATING)!!
        assertNull(mode().menu.findItem(R.id.paste_and_clear))
        BriaGraph.settings.set(ESetting.FeatureFlushAfterPasted, true)
        // paste_and_clear puts the clip's text into the input and then leaves the clipboard with
        // no primary clip.
        mode().menu.performIdentifierAction(R.id.paste_and_clear, 0)
        assertEquals("pasted", input.text.toString())
        assertFalse(clipboard.hasPrimaryClip())
    }
}
