/*
 * Covers opening a conversation with content in its bundle, forwarding a message to buddies, and
 * restoring cleared messages through remote sync. ab and ba are the two sides of one conversation.
 * msgs reads one side from the database as "text:status" strings in stored order. forward drives
 * the UI: it long-clicks the last row, opens the forward dialog, checks the chosen list positions
 * and confirms. Each test is followed by ControllerAndSipStackInitializer.destroy.
 */
package com.lanvino.voip

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState.Registered
import com.lanvino.common.controller.im.ConversationId.ChatRoomId
import com.lanvino.common.controller.im.remotestorage.XmppRemoteSync
import com.lanvino.common.controller.im.remotestorage.createBuddyKeyFromItem
import com.lanvino.common.controller.settings.ESetting.FileShareServerUrl
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData.NoMoreMessagesDivider
import com.lanvino.standin.FileShareServer
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.im.ConvAdapter
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A conversation opened with content, forwarding; remote sync restores cleared messages. */
@RunWith(RobolectricTestRunner::class)
class ForwardTest {
    private val ab = "Xmpp|alice@example.com|bob@example.com"
    private val ba = "Xmpp|bob@example.com|alice@example.com"
    private lateinit var a: MainActivity

    private fun start() {
        TestApp.awaitStart()
        TestApp.await { BriaGraph.accounts.accounts.all { it.state == Registered } }
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestApp.await { a.findViewById<View>(R.id.dialer_root) != null }
    }

    /**
     * The key is added to the given bundle, which is changed in place.
     */
    private fun open(key: String, b: Bundle = Bundle()) = a.showConversation(b.apply { putStringArrayList("BUDDY_IDS", arrayListOf(key)) })

    private fun msgs(key: String) = BriaGraph.imData.run {
        // Empty when that side's conversation does not exist yet.
        getConversationByRemoteKeyAndType(key, 1)?.let { c -> getMessageIds(c.id).map { getMessageById(it)!!.run { "$message:$status" } } }.orEmpty()
    }

    private val list get() = a.findViewById<RecyclerView>(R.id.conversation_list)

    private fun send(text: String) {
        a.findViewById<EditText>(R.id.message_text_input).setText(text)
        a.findViewById<View>(R.id.send_message).performClick()
    }

    /** Selects the last row and forwards it to the buddies at [chosen] in the dialog. */
    private fun forward(vararg chosen: Int) {
        // Waits until the last adapter item carries a message, then binds a fresh holder for that
        // position and long-clicks it to select it.
        TestApp.await { (list.adapter as ConvAdapter).items.lastOrNull()?.message != null }
        list.adapter!!.run { createViewHolder(list, getItemViewType(itemCount - 1)).also { bindViewHolder(it, itemCount - 1) } }.itemView.performLongClick()
        a.findViewById<View>(R.id.conversation_forward).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Each item click checks one list position; with none chosen, the dialog is confirmed
        // empty.
        chosen.forEach { d.listView.performItemClick(null, it, 0) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun toast(id: Int) = TestApp.await { ShadowToast.getTextOfLatestToast() == a.getString(id) }

    @After
    fun stop() = ControllerAndSipStackInitializer.destroy()

    @Test
    fun openedWithContentItFillsTheDraftSendsEverythingAndLeavesWhenRemoved() {
        start()
        BriaGraph.settings.set(FileShareServerUrl, FileShareServer.start(0).url)
        val f = File(a.cacheDir, "f.txt").apply { writeText("x") }
        open(ab, Bundle().apply {
            putString("KEY_TEXT_FOR_TEXT_EDIT", "draft")
            putString("INPUT_TEXT", "hi")
            // INPUT_TEXT, each file and each link are sent, while KEY_TEXT_FOR_TEXT_EDIT only
            // fills the input.
            putStringArray("FILES_TO_SEND", arrayOf(f.path))
            putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", arrayOf("l1", "l2"))
        })
        assertEquals("draft", a.findViewById<EditText>(R.id.message_text_input).text.toString())
        // The other side gets four messages in any order: the text and both links at status 10,
        // plus a file link carrying size=1 for the one-byte file.
        TestApp.await { msgs(ba).let { it.size == 4 && it.containsAll(listOf("hi:10", "l1:10", "l2:10")) && it.any { m -> "/f.txt?size=1:" in m } } }
        // Removing the conversation from storage closes its open screen.
        BriaGraph.imData.removeConversation(BriaGraph.imData.getConversationByRemoteKeyAndType(ab, 1)!!)
        TestApp.await { a.findViewById<View>(R.id.conversation_list) == null }
    }

    @Test
    fun selectedMessagesAreForwardedCutToOneBuddyAndToANewGroupChat() {
        start()
        XmppRemoteSync.sdkAccountOf("alice@example.com")!!.run { addRosterItem("bob@example.com"); addRosterItem("carol@example.com") }
        val room = CopyOnWriteArrayList<String>()
        BriaGraph.imData.messageChanged.filter { it.conversationId is ChatRoomId }.subscribe { c ->
            BriaGraph.imData.chatRepo.getMessageByIdSynchronously(c.messageId)?.takeIf { it.senderName != null }?.let { room += it.text }
        }
        // The input is 1500 characters: 1000 x's, then 500 y's.
        val x = "x".repeat(1000)
        open("Xmpp|alice@example.com|carol@example.com", Bundle().apply { putString("INPUT_TEXT", x + "y".repeat(500)) })
        forward()
        toast(R.string.tUnableToCreateSessionForBuddies)
        // Position 0 is the buddy on side ba; the message reaches it cut to its first 1000
        // characters, with a tMaximumLengthOfMessageReached toast.
        forward(0)
        toast(R.string.tMaximumLengthOfMessageReached)
        TestApp.await { msgs(ba) == listOf("$x:10") }
        // Two buddies make a new group chat; room records only chat-room messages that have a
        // senderName, and it receives the same cut text.
        forward(0, 1)
        TestApp.await { room == listOf(x) }
    }

    @Test
    fun clearedMessagesComeBackFromRemoteSyncInOrderWithTheirStatuses() {
        start()
        open(ab)
        send("a1")
        open(ba)
        send("b1")
        // On side ab, the sent a1 reads status 6 and the received b1 reads 10.
        TestApp.await { msgs(ab) == listOf("a1:6", "b1:10") }
        // Every row of messages is deleted directly. Reopening brings both back in order from
        // remote sync, b1 now with status 11, and the list starts at NoMoreMessagesDivider.
        BriaGraph.imData.writableDatabase.delete("messages", null, null)
        open(ab)
        TestApp.await { msgs(ab) == listOf("a1:6", "b1:11") && (list.adapter as ConvAdapter).items.first() === NoMoreMessagesDivider }
        // A RemoteSyncItem built from these values makes createBuddyKeyFromItem throw
        // IllegalStateException instead of returning a key.
        assertThrows(IllegalStateException::class.java) { createBuddyKeyFromItem(RemoteSyncItem(0, "xmpp:a@b", "a@b", "c@b", 1, "", "", "", "", 0, 0, false)) }
    }
}
