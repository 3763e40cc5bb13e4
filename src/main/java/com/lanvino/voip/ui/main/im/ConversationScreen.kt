/*
 * Shows one conversation held by a ConvPresenter. The presenter's events set the title, the
 * message list, toasts, the compose text and closing. The list, search field, compose view and
 * adapter callbacks call back into the presenter. On the first onStart the presenter is created.
 * Each later start subscribes again until the conversation is closed. onStop unsubscribes, and
 * onDestroy releases the file picker and the event listener before destroying the presenter.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.util.PasteAndClearActionModeCallback
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.uireusable.datatypes.open
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ComposeMessageViewBinding
import com.lanvino.voip.ui.main.IScreen

/**
 * One conversation: messages, search, compose view and forwarding of the selected messages. The host sets
 * [onOpenConversation] (open another conversation with that Bundle) and [onClose] (the conversation is gone).
 */
class ConversationScreen(private val activity: AppCompatActivity, args: Bundle?) : IScreen,
        ConvAdapter.IInstantMessageListAdapterCallback {

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.conversation_screen, null)
    /**
     * A null args becomes an empty Bundle, so the presenter always receives one.
     */
    val presenter = ConvPresenter(args ?: Bundle())
    var onOpenConversation: ((Bundle) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    private val title: TextView = view.findViewById(R.id.conversation_title)
    private val forwardButton: Button = view.findViewById(R.id.conversation_forward)
    private val search: EditText = view.findViewById(R.id.conversation_search)
    private val list: RecyclerView = view.findViewById(R.id.conversation_list)
    private val compose = ComposeMessageViewBinding.inflate(LayoutInflater.from(activity), view.findViewById(R.id.conversation_compose))
    /**
     * The adapter reads from the presenter's data provider and reports clicks and selection back
     * to this screen.
     */
    private val adapter = ConvAdapter(presenter.dataProvider, this)

    /** A search result picked: marked once the whole list shows it. */
    private var messageToMark: Long? = null
    /**
     * isCreated limits presenter.onCreate to the first onStart. isClosed is set by GO_UP and
     * onDestroy so that onStart stops subscribing.
     */
    private var isCreated = false
    private var isClosed = false

    /**
     * The key includes the identity hash, so each screen instance registers its own entry.
     * Registering on the registry directly ties it to no lifecycle, which is why onDestroy
     * unregisters it. A cancelled pick gives a null uri and sends nothing. A FileInfo.from that
     * yields null also sends nothing.
     */
    private val pickFile = activity.activityResultRegistry.register("ConversationScreen.${System.identityHashCode(this)}",
            ActivityResultContracts.OpenDocument()) { uri -> uri?.let { FileInfo.from(it.toString()) }?.let { presenter.sendFiles(listOf(it)) } }

    /**
     * The type of data depends on the event and is cast here: a string resource id for toasts, a
     * Bundle for forwarding, a String for input text and a list for items.
     */
    private val listener: (IPresenterEventTypeEnum, Any?) -> Unit = { event, data ->
        when (event) {
            // The Int overload of Toast.makeText takes a string resource id.
            ConvPresenter.Events.SHOW_TOAST -> Toast.makeText(activity, data as Int, Toast.LENGTH_SHORT).show()
            // This receives the Bundle built by ForwardGroupChatSuccess: a room id plus any text,
            // files and links.
            ConvPresenter.Events.FORWARD_MESSAGES -> onOpenConversation?.invoke(data as Bundle)
            // Clearing the field fires the search watcher, which resets the filter text to empty.
            ConvPresenter.Events.CLOSE_SEARCH_VIEW -> search.setText("")
            ConvPresenter.Events.CONVERSATION_UPDATED -> {
                title.text = presenter.title
                showItems(presenter.dataProvider.items)
            }
            ConvPresenter.Events.SET_INPUT_TEXT -> compose.messageTextInput.setText(data as String)
            // The list arrives untyped. filterIsInstance keeps only message items instead of
            // failing on a cast.
            ConvPresenter.Events.ITEMS_UPDATED -> showItems((data as List<*>).filterIsInstance<MessageListItemData>())
            ConvPresenter.Events.GO_UP -> {
                // The screen is marked closed before the host is told, so a later onStart does not
                // subscribe again to a conversation that is gone.
                isClosed = true
                onClose?.invoke()
            }
        }
    }

    override val conversationTitle get() = presenter.title

    init {
        // stackFromEnd fills the list from the bottom, keeping the latest messages in view.
        list.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means scrolling up, and canScrollVertically(-1) false means the top is
                // reached. Only then are older messages fetched.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) presenter.fetchMoreMessages()
            }
        })
        // The filter follows every edit, including the clear done by CLOSE_SEARCH_VIEW.
        search.addTextChangedListener(afterTextChanged { presenter.dataProvider.filterText = it })
        with(compose) {
            // One callback instance serves both the selection and the insertion action modes.
            PasteAndClearActionModeCallback(messageTextInput, BriaGraph.settings).let {
                messageTextInput.customSelectionActionModeCallback = it
                messageTextInput.customInsertionActionModeCallback = it
            }
            messageTextInput.setHint(R.string.tMessageHint)
            // Typing is reported true while the field has text. Clearing it after a send reports
            // false through this same watcher.
            messageTextInput.addTextChangedListener(afterTextChanged { presenter.setTyping(it.isNotEmpty()) })
            sendMessage.onClick {
                val text = messageTextInput.text.toString()
                // Whitespace-only text is neither sent nor cleared.
                if (text.isNotBlank()) {
                    presenter.sendMessage(text)
                    messageTextInput.setText("")
                }
            }
            addFile.onClick { pickFile.launch(arrayOf("*/*")) }
        }
        forwardButton.onClick { chooseBuddiesAndForward() }
        presenter.addEventListener(listener)
    }

    override fun onStart() {
        // Loaded at the first start, once the host has set the callbacks.
        if (!isCreated) {
            isCreated = true
            presenter.onCreate()
        }
        // After GO_UP or onDestroy the presenter is not subscribed again.
        if (!isClosed) presenter.onSubscribe()
    }

    override fun onStop() = presenter.onUnsubscribe()

    /**
     * The listener is removed before presenter.onDestroy, so events fired while tearing down no
     * longer reach these views.
     */
    override fun onDestroy() {
        pickFile.unregister()
        presenter.removeEventListener(listener)
        isClosed = true
        presenter.onDestroy()
    }

    /**
     * The list scrolls to the marked message if it is in the list, otherwise to the last item.
     * With 10 items and the marked id at index 3, it scrolls to 3, clears messageToMark and marks
     * that row. Without a match it scrolls to 9.
     */
    private fun showItems(items: List<MessageListItemData>) {
        adapter.items = items
        val index = items.indexOfFirst { it.id == messageToMark }
        list.scrollToPosition(if (index >= 0) index else items.size - 1)
        if (index >= 0) {
            messageToMark = null
            // post waits until the scroll has been laid out, when a holder for that position can
            // exist. If it is not an IMViewHolder, nothing is marked.
            list.post { (list.findViewHolderForAdapterPosition(index) as? IMViewHolder)?.markMessage() }
        }
    }

    private fun updateSelection() {
        // The adapter gets a set copy of the presenter's selection. The forward button shows only
        // while something is selected.
        adapter.selectedIds = presenter.selectedIds.toSet()
        forwardButton.visibility = if (presenter.selectedIds.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The dialog lists every buddy by display name and records the checks in a BooleanArray by
     * index. On Forward, the checked buddies go to the presenter in list order. With nothing
     * checked, an empty list is passed. The selection display is then refreshed.
     */
    private fun chooseBuddiesAndForward() {
        val buddies = BriaGraph.xmppBuddies.allBuddies.toList()
        val chosen = BooleanArray(buddies.size)
        AlertDialog.Builder(activity).setTitle(R.string.tForwardTo)
                .setMultiChoiceItems(buddies.map { it.formattedNames.nameForDisplay }.toTypedArray<CharSequence>(), chosen) { _, i, on -> chosen[i] = on }
                .setPositiveButton(R.string.tForward) { _, _ ->
                    presenter.forwardSelectedMessages(buddies.filterIndexed { i, _ -> chosen[i] }.toMutableList())
                    updateSelection()
                }
                .show()
    }

    /**
     * The trailing space lets the user keep typing after the inserted mention.
     */
    override fun onMentionClicked(mention: String) = compose.messageTextInput.append("@$mention ")

    override fun onMentionLongClicked(mention: String) = onMentionClicked(mention)

    override fun onResendMessage(item: MessageListItemData) = presenter.resendMessage(item)

    override fun toggleSelection(id: Long) {
        presenter.toggleSelection(id)
        updateSelection()
    }

    override fun onFileClicked(item: MessageListItemData) = activity.open(item.fileInfo)

    override fun onCancelFileTransfer(item: MessageListItemData) = presenter.cancelFileTransferClicked(item)

    override fun onAcceptFileTransfer(item: MessageListItemData) = presenter.acceptIncomingFileClicked(item)

    override fun onDeclineFileTransfer(item: MessageListItemData) = presenter.declineIncomingFileClicked(item)

    override fun onJoinRoomClicked(item: MessageListItemData) = presenter.joinRoom(item)

    /**
     * The id is stored before the search closes, so the next list shown can find and mark it.
     */
    override fun onFilteredMessageClicked(item: MessageListItemData) {
        messageToMark = item.id
        presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
    }

    /**
     * Only the after-change callback acts. A null Editable is passed on as an empty string.
     */
    private fun afterTextChanged(action: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = action(s?.toString() ?: "")
    }
}
