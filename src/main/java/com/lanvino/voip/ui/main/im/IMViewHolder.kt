/*
 * Binds the rows of a chat conversation list in a RecyclerView, using one closed family of view
 * holders per row kind: text, file or image transfer, room or conference invite, local info rows,
 * search-filtered results and shared-file rows. Each constructor looks up its child views once
 * and, where the layout has them, stores the selection and mark overlays in the base class. A
 * caller then invokes the subclass's bind or update method with the list item and a screen
 * callback, and taps are routed back through that callback. Outgoing rows share
 * updateOutgoingStatus for their delivery line, and the base class also offers buddy lookup,
 * mention processing and avatar helpers.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.loadFileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.getStatusText
import com.lanvino.common.controller.im.storiodb.entities.isErrorTextVisible
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFileNotExists
import com.lanvino.common.controller.im.storiodb.entities.showAcceptDeclineButtons
import com.lanvino.common.controller.im.storiodb.entities.showCancelButton
import com.lanvino.common.controller.im.storiodb.entities.showHorizontalProgressBar
import com.lanvino.common.controller.im.storiodb.entities.showIndeterminateProgressBar
import com.lanvino.common.controller.im.storiodb.entities.showProgressBar
import com.lanvino.common.controller.im.storiodb.entities.transferSuccessfullyFinished
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.LongClickLinkMovementMethod
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The private constructor means only the classes nested in this file can extend it, so the set of
 * row holders is fixed here.
 */
abstract class IMViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val context: Context = itemView.context

    /**
     * Set only by subclasses whose init looks it up; it stays null for the LocalMessage rows and
     * FilteredMessage, which makes isSelectable false for them.
     */
    var selectOverlay: View? = null
    /**
     * Target of markMessage; when null, marking the row does nothing.
     */
    var markOverlay: View? = null

    fun isSelectable() = selectOverlay != null

    /**
     * With no overlay, the safe call skips the update, so asking a non-selectable holder to select
     * itself is harmless.
     */
    fun setSelection(isSelected: Boolean) {
        selectOverlay?.setVisible(isSelected)
    }

    /**
     * Starts the overlay at half opacity and animates alpha to 0 over 3.5 seconds.
     * AnticipateInterpolator first moves the value backwards, so the overlay briefly gets more
     * opaque before fading. The view stays VISIBLE at alpha 0 once the animation ends.
     */
    fun markMessage() {
        markOverlay?.apply {
            alpha = 0.5f
            visibility = View.VISIBLE
            animate().alpha(0f).setDuration(3500).interpolator =
                    AnticipateInterpolator()
        }
    }

    /**
     * Returns null in two cases: no account (reported through CrashInDebug), or a jid that
     * BareJid.from cannot parse. Otherwise the buddy is looked up by the pair of account
     * identifier and bare JID, so the same contact under two accounts gives two different keys.
     */
    fun getXmppBuddy(account: Account?, jid: String): XmppBuddy? {
        if (account == null) {
            CrashInDebug.with("IMViewHolder", "No account.")
            return null
        }
        val bareJid = BareJid.from(jid)
        if (bareJid == null) {
            CrashInDebug.with("IMViewHolder", "Could not create bare JID from $jid")
            return null
        }
        return BriaGraph.xmppBuddies.getBuddy(XmppChatParticipantKey(account.identifier, bareJid))
    }

    /**
     * Delegates to the shared mentions helper and wraps the callback's click and long-click
     * handlers in lambdas, so the helper gets only those two actions and not the whole callback.
     */
    fun processMentions(
        messageText: String,
        spanForeColor: Int,
        isChatRoom: Boolean,
        screenCallback: ConvAdapter.IInstantMessageListAdapterCallback,
        isIncoming: Boolean,
    ): CharSequence {
        return BriaGraph.imListAdapterMentionsHelper.processMentions(
                messageText,
                spanForeColor,
                isChatRoom,
                { screenCallback.onMentionClicked(it) },
                { screenCallback.onMentionLongClicked(it) },
                isIncoming
        )
    }

    /**
     * Base for plain text bubbles; subclasses differ by direction, and updateBubbleShape picks the
     * drawable set from the runtime subclass.
     */
    sealed class Text private constructor(itemView: View) : IMViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.im_item_text)

        private val bubble: LinearLayout = itemView.findViewById(R.id.im_item_bubble)
        /**
         * Left public so callers can reach the article preview; updateArticle only ever shows it
         * and never hides it.
         */
        val articleContainer: View = itemView.findViewById(R.id.im_item_article_preview)
        private val articleTitle: TextView = articleContainer.findViewById(R.id.message_article_title)
        private val articleDetails: TextView = articleContainer.findViewById(R.id.message_article_details)
        private val articlePhoto: ImageView = articleContainer.findViewById(R.id.message_article_photo)

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
            // A TextView needs a movement method for link spans in the message text to react to
            // touches; this one is built from the row's item view.
            text.movementMethod = LongClickLinkMovementMethod(itemView)
        }

        /**
         * Incoming rows add the sender's avatar and name, which callers fill in directly.
         */
        class Incoming(itemView: View) : Text(itemView) {
            val avatar: CircleImageView = itemView.findViewById(R.id.im_item_avatar)
            val name: TextView = itemView.findViewById(R.id.im_item_participant_name)
        }

        class Outgoing(itemView: View) : Text(itemView) {
            private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
            private val statusText: TextView = itemView.findViewById(R.id.im_item_status_text)

            /**
             * The error line doubles as a resend button: its click handler is attached only while
             * the item failed to send. The status line then follows the shared read-receipt rules.
             */
            fun updateStatus(item: MessageListItemData, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean, screenCallback: ConvAdapter.IInstantMessageListAdapterCallback) {
                errorText.setVisible(item.failedToSend)
                if (item.failedToSend) {
                    errorText.onClick { screenCallback.onResendMessage(item) }
                }
                updateOutgoingStatus(statusText, isLastMessage, isReadReceiptsEnabled, item)
            }
        }

        // The bubble shape depends on whether the neighbouring items come from the same sender
        fun updateBubbleShape(previousItem: MessageListItemData?, item: MessageListItemData, nextItem: MessageListItemData?) {
            // Both branches use the same rule with direction-specific drawables. A neighbour
            // counts only if it is a text item in the same direction from the same jid. Example:
            // the previous message matches and the next does not, so isTopGravity=true and
            // isBottomGravity=false, which gives the bottom bubble. When neither neighbour
            // matches, or only the next one does, the else branch gives the top bubble.
            when (this) {
                is Incoming -> {
                    val isTopGravity = previousItem?.isIncomingText == true && previousItem.jid == item.jid
                    val isBottomGravity = nextItem?.isIncomingText == true && nextItem.jid == item.jid
                    val bubbleResId = when {
                        isTopGravity && isBottomGravity -> R.drawable.ic_im_incoming_bubble_mid
                        isTopGravity && !isBottomGravity -> R.drawable.ic_im_incoming_bubble_bottom
                        else -> R.drawable.ic_im_incoming_bubble_top
                    }
                    bubble.setBackgroundResource(bubbleResId)
                }

                is Outgoing -> {
                    val isTopGravity = previousItem?.isOutgoingText == true && previousItem.jid == item.jid
                    val isBottomGravity = nextItem?.isOutgoingText == true && nextItem.jid == item.jid
                    val bubbleResId = when {
                        isTopGravity && isBottomGravity -> R.drawable.ic_im_outgoing_bubble_mid
                        isTopGravity && !isBottomGravity -> R.drawable.ic_im_outgoing_bubble_bottom
                        else -> R.drawable.ic_im_outgoing_bubble_top
                    }
                    bubble.setBackgroundResource(bubbleResId)
                }
            }
        }

        /**
         * TextUtils.isEmpty treats null and "" alike, so missing details hide the details line.
         * The photo needs both a non-null URL and enough room (isToSmallToShowPhoto false);
         * otherwise it is GONE. The request builder and options come from the caller; glideOptions
         * is not applied here.
         */
        fun updateArticle(item: MessageListItemData, glideBuilder: RequestBuilder<Bitmap>, glideOptions: RequestOptions, isToSmallToShowPhoto: Boolean) {
            with(articleContainer) {
                visibility = View.VISIBLE
                articleTitle.text = item.articleTitle
                if (TextUtils.isEmpty(item.articleDetails)) {
                    articleDetails.visibility = View.GONE
                } else {
                    articleDetails.text = item.articleDetails
                    articleDetails.visibility = View.VISIBLE
                }
                if (item.articlePhotoUrl != null && !isToSmallToShowPhoto) {
                    articlePhoto.visibility = View.VISIBLE
                    glideBuilder.load(item.articlePhotoUrl).into(articlePhoto)
                } else {
                    articlePhoto.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Base for file and image transfer rows. The nullable protected views are filled only by the
     * subclasses whose layouts contain them, and update checks each of them before use.
     */
    sealed class Media private constructor(itemView: View) : IMViewHolder(itemView) {
        private val bubble: ConstraintLayout = itemView.findViewById(R.id.im_item_bubble)
        val name: TextView = itemView.findViewById(R.id.im_item_title)
        val size: TextView = itemView.findViewById(R.id.im_item_description)
        val transferIcon: ImageView = itemView.findViewById(R.id.im_item_file_placeholder)
        private val cancelButton: Button = itemView.findViewById(R.id.im_item_cancel_button)
        private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.im_item_progress_bar)

        /**
         * Set by the incoming subclasses only; outgoing rows never show accept or decline.
         */
        protected var acceptButton: Button? = null
        protected var declineButton: Button? = null
        protected var finalImageContainer: CardView? = null
        protected var finalImage: ImageView? = null
        /**
         * Set by the outgoing subclasses only; update passes it to updateOutgoingStatus when
         * present.
         */
        protected var statusText: TextView? = null

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        class IncomingFile(itemView: View) : Media(itemView) {
            init {
                acceptButton = itemView.findViewById(R.id.im_item_accept_button)
                declineButton = itemView.findViewById(R.id.im_item_decline_button)
            }
        }

        class OutgoingFile(itemView: View) : Media(itemView) {
            init {
                statusText = itemView.findViewById(R.id.im_item_status_text)
            }
        }

        class IncomingImage(itemView: View) : Media(itemView) {
            init {
                acceptButton = itemView.findViewById(R.id.im_item_accept_button)
                declineButton = itemView.findViewById(R.id.im_item_decline_button)

                finalImageContainer = itemView.findViewById(R.id.im_item_final_image_container)
                finalImage = itemView.findViewById(R.id.im_item_final_image)
            }
        }

        class OutgoingImage(itemView: View) : Media(itemView) {
            init {
                finalImageContainer = itemView.findViewById(R.id.im_item_final_image_container)
                finalImage = itemView.findViewById(R.id.im_item_final_image)
                statusText = itemView.findViewById(R.id.im_item_status_text)
            }

            /**
             * Loads the outgoing file's preview into the transfer icon, center-cropped, with a
             * dark image placeholder while loading.
             */
            fun loadImage(fileInfo: FileInfo) {
                GlideApp.with(transferIcon)
                        .loadFileInfo(fileInfo)
                        .centerCrop()
                        .placeholder(R.drawable.ic_image_dark)
                        .into(transferIcon)
            }
        }

        /**
         * Binds the item in a fixed order: name and size, cancel, accept and decline, progress,
         * the final image or the bubble, the error line, then status. In select mode, taps on the
         * name, the icon and the final image toggle selection instead of opening the file.
         */
        fun update(item: MessageListItemData, screenCallback: ConvAdapter.IInstantMessageListAdapterCallback, isInSelectMode: Boolean, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean) {
            name.text = item.fileName
            size.text = context.getString(R.string.tFileSize, item.fileSize)
            name.onClick {
                if (isInSelectMode) screenCallback.toggleSelection(item.id) else screenCallback.onFileClicked(item)
            }
            transferIcon.onClick {
                if (isInSelectMode) screenCallback.toggleSelection(item.id) else screenCallback.onFileClicked(item)
            }

            // The click listener is set only when the button is shown, so a hidden cancel button
            // keeps whatever listener an earlier bind gave it.
            val cancelVisible = item.showCancelButton()
            if (cancelVisible) {
                cancelButton.setOnClickListener { screenCallback.onCancelFileTransfer(item) }
                cancelButton.visibility = View.VISIBLE
            } else {
                cancelButton.visibility = View.GONE
            }

            // Both buttons share the same showAcceptDeclineButtons test, so they always appear or
            // disappear together.
            acceptButton?.run {
                if (item.showAcceptDeclineButtons()) {
                    setOnClickListener { screenCallback.onAcceptFileTransfer(item) }
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            declineButton?.run {
                if (item.showAcceptDeclineButtons()) {
                    setOnClickListener { screenCallback.onDeclineFileTransfer(item) }
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            // The horizontal style copies fileTransferProgress, while isIndeterminate comes from
            // its own predicate. When the bar is hidden, progress goes back to 0 so a reused
            // holder does not start from an old value.
            val showProgress = item.showProgressBar()
            progressBar.setVisible(showProgress)
            if (showProgress) {
                if (item.showHorizontalProgressBar()) {
                    progressBar.progress = item.fileTransferProgress
                }
                progressBar.isIndeterminate = item.showIndeterminateProgressBar()
            } else {
                progressBar.progress = 0
            }

            val transferFinished = item.transferSuccessfullyFinished()

            // This branch applies only to IncomingImage and OutgoingImage, the holders that set
            // both image views. Once the transfer has finished, the loaded image replaces the
            // bubble. File holders always keep the bubble visible.
            if (finalImageContainer != null && finalImage != null) {
                finalImageContainer!!.setVisible(transferFinished)
                if (transferFinished) {
                    finalImage!!.onClick {
                        if (isInSelectMode) screenCallback.toggleSelection(item.id) else screenCallback.onFileClicked(item)
                    }
                    GlideApp.with(finalImage!!)
                            .loadFileInfo(item.fileInfo)
                            .centerCrop()
                            .placeholder(if (item.isOutgoingFT()) R.drawable.ic_image_dark else R.drawable.ic_image_light)
                            .into(finalImage!!)
                }
                bubble.setVisible(!transferFinished)
            } else {
                bubble.visibility = View.VISIBLE
            }

            // A finished transfer never shows an error, whatever isErrorTextVisible says.
            val showError = !transferFinished && item.isErrorTextVisible()
            errorText.setVisible(showError)
            if (showError) {
                // For outgoing, a missing local file gives a non-clickable message, with an empty
                // string filling the format argument. Any other outgoing error becomes a clickable
                // resend. Incoming errors show the item's status text without a click action.
                // Anything else sets empty text.
                errorText.text = when {
                    item.isOutgoingFT() -> when {
                        item.isOutgoingFileNotExists() -> {
                            errorText.isClickable = false
                            errorText.context.getString(R.string.tFileDoesNotExist, "")
                        }
                        else -> {
                            errorText.isClickable = true
                            errorText.setOnClickListener {
                                if (!transferFinished) screenCallback.onResendMessage(item)
                            }
                            errorText.context.getString(R.string.tNotSentErrorMessage)
                        }
                    }
                    item.isIncomingFT() -> {
                        errorText.isClickable = false
                        item.getStatusText(errorText.context)
                    }
                    else -> ""
                }
            }

            statusText?.run {
                updateOutgoingStatus(this, isLastMessage, isReadReceiptsEnabled, item)
            }
        }
    }

    /**
     * Base for invitation rows. The avatar, error and status views are nullable because
     * findViewById returns null when a given invite layout lacks them.
     */
    sealed class Invite private constructor(itemView: View) : IMViewHolder(itemView) {
        protected val title: TextView = itemView.findViewById(R.id.im_item_title)
        val description: TextView = itemView.findViewById(R.id.im_item_description)
        protected val joinButton: Button = itemView.findViewById(R.id.im_item_join_button)
        val avatar: CircleImageView? = itemView.findViewById(R.id.im_item_avatar)
        protected val error: TextView? = itemView.findViewById(R.id.im_item_error_text)
        protected val status: TextView? = itemView.findViewById(R.id.im_item_status_text)

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        class Room(itemView: View) : Invite(itemView) {
            init {
                // The join label is fixed per subclass, so it is set once at construction and not
                // on every bind.
                joinButton.text = context.getString(R.string.tJoin)
            }

            /**
             * The title is run through EmoticonUtils. The description uses the conversation title
             * from the callback and the room name, with a different string for invitations this
             * user sent. The join tap hands the whole item back to the callback.
             */
            fun bind(item: MessageListItemData, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean, screenCallback: ConvAdapter.IInstantMessageListAdapterCallback) {
                title.text = EmoticonUtils.injectEmoticons(context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName))
                description.text = when {
                    item.isOutgoing -> context.getString(R.string.tJoinRoomOutgoingInvitationDescription, screenCallback.conversationTitle, item.roomInviteName)
                    else -> context.getString(R.string.tJoinRoomInvitationDescription, screenCallback.conversationTitle, item.roomInviteName)
                }
                joinButton.setOnClickListener { screenCallback.onJoinRoomClicked(item) }
                // As with text rows, the error line becomes a resend button only when the item
                // failed to send.
                error?.apply {
                    setVisible(item.failedToSend)
                    if (item.failedToSend) {
                        setOnClickListener { screenCallback.onResendMessage(item) }
                    }
                }
                status?.run {
                    updateOutgoingStatus(this, isLastMessage, isReadReceiptsEnabled, item)
                }
            }
        }

        class Conference(itemView: View) : Invite(itemView) {
            init {
                // Makes links in the raw conference text shown in description respond to touches.
                description.movementMethod = LongClickLinkMovementMethod(itemView)
                joinButton.text = context.getString(R.string.tJoinNow)
            }

            /**
             * Without a display name the title is the plain resource string. With one, the result
             * is "name: " followed by the string, and dropLast(1) then removes the final character
             * of that joined text. The join button passes the message's raw text to the
             * collaboration controller.
             */
            fun bind(item: MessageListItemData, displayName: String?, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean, screenCallback: ConvAdapter.IInstantMessageListAdapterCallback, collabController: CollaborationController) {
                title.text = if (displayName == null) {
                    context.getString(R.string.tJoinMyConference)
                } else {
                    (displayName + ": " + context.getString(R.string.tJoinMyConference)).dropLast(1)
                }

                description.text = item.rawText
                joinButton.onClick { collabController.joinConference(item.rawText) }
                error?.apply {
                    setVisible(item.failedToSend)
                    if (item.failedToSend) {
                        setOnClickListener { screenCallback.onResendMessage(item) }
                    }
                }
                status?.run {
                    updateOutgoingStatus(this, isLastMessage, isReadReceiptsEnabled, item)
                }
            }
        }
    }

    /**
     * Rows produced locally rather than from messages; none of them set the overlays, so they
     * cannot be selected or marked.
     */
    sealed class LocalMessage private constructor(itemView: View) : IMViewHolder(itemView) {
        class InfoText(itemView: View) : LocalMessage(itemView) {
            private val text: TextView = itemView.findViewById(R.id.im_item_local_info_text)

            /**
             * The raw text is not shown as-is; ImHelper.formatLocalMessage turns it into the
             * displayed text using the context.
             */
            fun setText(rawText: String) {
                text.text = ImHelper.formatLocalMessage(context, rawText)
            }
        }

        class DateTimeDivider(itemView: View) : LocalMessage(itemView) {
            private val date: TextView = itemView.findViewById(R.id.im_item_date_divider)

            /**
             * Accepts two item kinds: the NoMoreMessagesDivider object, matched by equality, or a
             * DateDivider, which fills date and time into tDateTimeDivider. Any other item is
             * reported through CrashInDebug and leaves the divider blank.
             */
            fun bind(item: MessageListItemData) {
                date.text = when (item) {
                    MessageListItemData.NoMoreMessagesDivider -> date.context.resources.getString(R.string.tNoMoreMessages)
                    is MessageListItemData.DateDivider -> date.context.resources.getString(R.string.tDateTimeDivider, item.dateString, item.timeString)
                    else -> {
                        CrashInDebug.with("IMViewHolder", "Unexpected item: $item")
                        ""
                    }
                }
            }
        }

        class UnreadBar(itemView: View) : LocalMessage(itemView) {
            private val bar: TextView = itemView.findViewById(R.id.im_message_item_message_text)

            /**
             * The choice between plural and singular strings depends only on the count: 3 gives
             * the multiple-messages string with 3, while 1 (and also 0 or a negative value) gives
             * the single-message string.
             */
            fun bind(item: MessageListItemData.UnreadMessagesBar) {
                bar.text = if (item.numberOfUnreadMessages > 1) {
                    context.getString(R.string.tMultipleUnreadMessages, item.numberOfUnreadMessages)
                } else {
                    context.getString(R.string.tSingleUnreadMessages, item.numberOfUnreadMessages)
                }
            }
        }

        class GroupChatHeader(itemView: View) : LocalMessage(itemView) {
            private val text: TextView = itemView.findViewById(R.id.im_item_local_info_text)

            init {
                // The header text never changes, so it is set once in the constructor and the
                // class has no bind method.
                text.setText(R.string.tGroupChatHeader)
            }
        }
    }

    /**
     * A search-result row. It sets no overlays, so it cannot be selected or marked.
     */
    class FilteredMessage(itemView: View) : IMViewHolder(itemView) {

        private val avatar: CircleImageView = itemView.findViewById(R.id.im_item_avatar)
        private val name: TextView = itemView.findViewById(R.id.im_item_participant_name)
        private val dateTime: TextView = itemView.findViewById(R.id.im_item_message_time)
        private val text: TextView = itemView.findViewById(R.id.im_item_message_text)

        /**
         * Builds the message text by injecting emoticons and then processing mentions. It then
         * sets the date, works out the sender's avatar and name, and attaches the row click.
         * Colorizing runs last, after text.text is assigned, so it works on the mention-processed
         * text.
         */
        fun setView(
            item: MessageListItemData,
            messageDataProvider: InstantMessageDataProvider,
            screenCallback: ConvAdapter.IInstantMessageListAdapterCallback,
            colorizer: SearchQueryColorizer,
            filterText: String,
        ) {
            val txt = EmoticonUtils.injectEmoticons(item.getMessage(itemView.context))
            val spanForeColor = itemView.context.getColor(ConvAdapter.linkColor)
            // This counts as a chat room only when the provider's room type equals CHAT_ROOM's id;
            // a null room gives false.
            val isChatRoom = messageDataProvider.chatRoom?.type == ChatType.CHAT_ROOM.typeId
            text.text = processMentions(txt, spanForeColor, isChatRoom, screenCallback, item.isIncoming)

            dateTime.text = itemView.context.getString(R.string.tDateTimeDivider, item.dateString, item.timeString)

            when {
                item.isOutgoing -> {
                    // Outgoing rows use the first self entry; if there is none, the avatar is left
                    // as it was and the name falls back to the "me" string.
                    val buddy = BriaGraph.xmppBuddies.selfInfos.firstOrNull()
                    if (buddy != null) {
                        loadAndShowAvatar(avatar, Avatar.of(buddy))
                        name.text = buddy.formattedNames.nameForDisplay
                    } else {
                        name.setText(R.string.tMe)
                    }
                }

                item is MessageListItemData.CpFileShareThumbnail ->
                    item.let {
                        loadAndShowAvatar(avatar, it.vm.senderDescriptor.avatar)
                        name.text = it.vm.senderDescriptor.name
                    }

                item is MessageListItemData.CpFileShareMessage ->
                    item.let {
                        loadAndShowAvatar(avatar, it.vm.senderDescriptor.avatar)
                        name.text = it.vm.senderDescriptor.name
                    }

                else -> {
                    // A fallback is shown first: no avatar, and the remote address with its domain
                    // removed. The buddy lookup below then overwrites both if every step succeeds.
                    loadAndShowAvatar(avatar, Avatar.None)

                    // The let block returns Unit, which is never null, so the error branch runs
                    // only when message itself is null.
                    item.message?.let {
                        name.text = ImpsUtils.removeDomainFromAddress(it.remoteAddress)
                    } ?: run {
                        Log.e("IMViewHolder", "Unable to filter messages. Message is NULL!")
                        CrashInDebug.with("IMViewHolder", "Unable to filter messages. Message is NULL!")
                    }

                    // also returns the chat room itself, so the error branch after it runs only
                    // for a null room. If the account, JID or buddy is missing, the chain ends
                    // silently and the fallback name stays.
                    messageDataProvider.chatRoom?.also { chatRoom ->
                        BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(chatRoom.accountId, EAccountType.Xmpp))?.let { account ->
                            item.message?.let { message ->
                                BareJid.from(message.remoteAddress)?.let { jid ->
                                    BriaGraph.xmppBuddies.getBuddy(XmppChatParticipantKey(account.identifier, jid))?.let {
                                        loadAndShowAvatar(avatar, Avatar.of(it))
                                        name.text = it.formattedNames.nameForDisplay
                                    }
                                }
                            }
                        }
                    } ?: run {
                        Log.e("IMViewHolder", "Unable to filter messages. ChatRoom is NULL!")
                        CrashInDebug.with("IMViewHolder", "Unable to filter messages. ChatRoom is NULL!")
                    }
                }
            }

            itemView.onClick { screenCallback.onFilteredMessageClicked(item) }

            colorizer.colorize(text, filterText)
        }
    }

    /**
     * Assigns the text (null shows as empty) and forces the view visible, in case an earlier bind
     * had hidden it.
     */
    fun setAndShowText(textView: TextView, text: String?) {
        textView.text = text
        textView.visibility = View.VISIBLE
    }

    /**
     * Also forces the view visible, because loading an avatar alone does not undo an earlier GONE.
     */
    fun loadAndShowAvatar(imageView: CircleImageView, avatar: Avatar) {
        imageView.loadAvatar(avatar)
        imageView.visibility = View.VISIBLE
    }

    /**
     * A non-positive time gives ""; otherwise the result is the 24-hour local time plus a trailing
     * space. For example, a delivery at 14:05 gives "14:05 ". The format is built on each call
     * with the default locale and time zone.
     */
    protected fun getTimeStringFormat(time: Long): String {
        return if (time > 0) SimpleDateFormat("HH:mm").format(Date(time)) + " " else ""
    }

    /**
     * Shows the status line only when read receipts are on and the item allows a status, and then
     * only for the last message or one the user tapped to reveal. The time shown follows the
     * status: delivered time, seen time or sent time. Any other status gives an empty string next
     * to the icon. The icon goes in the end (right) drawable slot.
     */
    protected fun updateOutgoingStatus(textView: TextView, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean, item: MessageListItemData) {
        if (isReadReceiptsEnabled && item.shouldShowOutgoingStatus) {
            if (isLastMessage || item.isTapToShowStatusActive) {
                textView.text = when (item.status) {
                    MessageStatus.OUTGOING_DELIVERED -> {
                        getTimeStringFormat(item.timeDelivered)
                    }
                    MessageStatus.OUTGOING_SEEN -> {
                        getTimeStringFormat(item.timeSeen)
                    }
                    MessageStatus.OUTGOING_SENT -> {
                        getTimeStringFormat(item.time)
                    }

                    else -> ""
                }
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.outgoingStatusIcon, 0)
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
            }
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * Shows a shared image as a masked thumbnail whose mask shape depends on direction and on the
     * row's place in a stack of consecutive thumbnails.
     */
    class CpFileShareThumbnailViewHolder(itemView: View) : IMViewHolder(itemView) {
        private val container: LinearLayout = itemView.findViewById(R.id.im_message_item_container)
        private val senderName: TextView = itemView.findViewById(R.id.im_message_item_thumbnail_participant_name)
        private val senderAvatar: CircleImageView = itemView.findViewById(R.id.im_message_item_thumbnail_avatar)
        private val image: ImageView = itemView.findViewById(R.id.im_message_item_thumbnail_image)
        private val mask: ImageView = itemView.findViewById(R.id.im_message_item_thumbnail_mask)
        private val statusText: TextView = itemView.findViewById(R.id.im_item_status_text)
        private lateinit var item: MessageListItemData.CpFileShareThumbnail

        // Mask drawable per message direction and position within a stack of consecutive thumbnails
        private val thumbnailMasks =
                mapOf<MaskDescriptor, Int>(
                        MaskDescriptor(false, ConvAdapter.VerticalStackPosition.First) to R.drawable.ic_thumbnail_mask_incoming_top,
                        MaskDescriptor(false, ConvAdapter.VerticalStackPosition.Middle) to R.drawable.ic_thumbnail_mask_incoming_mid,
                        MaskDescriptor(false, ConvAdapter.VerticalStackPosition.Last) to R.drawable.ic_thumbnail_mask_incoming_bottom,

                        MaskDescriptor(true, ConvAdapter.VerticalStackPosition.First) to R.drawable.ic_thumbnail_mask_outgoing_top,
                        MaskDescriptor(true, ConvAdapter.VerticalStackPosition.Middle) to R.drawable.ic_thumbnail_mask_outgoing_mid,
                        MaskDescriptor(true, ConvAdapter.VerticalStackPosition.Last) to R.drawable.ic_thumbnail_mask_outgoing_bottom
                )

        init {
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        /**
         * The row click does something only in select mode; outside it, only a tap on the image
         * opens the shared item, through its view model. The image is loaded with a gray
         * placeholder and a red error drawable.
         */
        fun bind(item: MessageListItemData.CpFileShareThumbnail, screenCallback: ConvAdapter.IInstantMessageListAdapterCallback, verticalStackPosition: ConvAdapter.VerticalStackPosition, isInSelectMode: Boolean, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean) {
            this.item = item
            val vm = item.vm
            itemView.onClick {
                if (isInSelectMode) screenCallback.toggleSelection(item.id)
            }
            image.apply {
                onClick {
                    when {
                        isInSelectMode -> screenCallback.toggleSelection(item.id)
                        else -> vm.open(this@CpFileShareThumbnailViewHolder.context)
                    }
                }
                // Registering even an empty context-menu listener makes the image long-clickable.
                setOnCreateContextMenuListener { _, _, _ -> }
            }

            val maskDescriptor = MaskDescriptor(vm.isOutgoing, verticalStackPosition)
            // The map covers the six direction and position pairs; for any pair not in it,
            // resource 0 is passed instead of a mask.
            mask.setImageResource(thumbnailMasks[maskDescriptor] ?: 0)

            // Outgoing thumbnails align to the end and incoming ones to the start.
            container.gravity = when {
                vm.isOutgoing -> Gravity.END
                else -> Gravity.START
            }

            senderAvatar.apply {
                setVisible(vm.senderDescriptor.isVisible)
                loadAvatar(vm.senderDescriptor.avatar)
            }

            senderName.apply {
                setVisible(vm.senderDescriptor.isVisible)
                text = vm.senderDescriptor.name
            }

            image.getGlideSafe()
                    .loadFileInfo(vm.imageDescriptor.imageFileInfo)
                    .placeholder(R.drawable.gray_rect)
                    .error(R.drawable.ic_error_red)
                    .into(image)
            updateOutgoingStatus(statusText, isLastMessage, isReadReceiptsEnabled, item)
        }

        /**
         * A data class, so its generated equals and hashCode let a fresh instance find the
         * matching entry in thumbnailMasks.
         */
        data class MaskDescriptor(val isOutgoing: Boolean, val verticalStackPosition: ConvAdapter.VerticalStackPosition)
    }

    /**
     * Binds a shared-file message entirely from its view model's descriptors; the nullable views
     * cover layouts that lack them.
     */
    class CpFileShareViewHolder(itemView: View) : IMViewHolder(itemView) {
        private val senderName: TextView? = itemView.findViewById<TextView>(R.id.im_item_participant_name)
        private val senderAvatar: CircleImageView? = itemView.findViewById<CircleImageView>(R.id.im_item_avatar)
        private val image: ImageView = itemView.findViewById(R.id.im_item_file_placeholder)

        private val title: TextView = itemView.findViewById(R.id.im_item_title)
        private val description: TextView = itemView.findViewById(R.id.im_item_description)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.im_item_progress_bar)

        private val buttonAccept: Button? = itemView.findViewById(R.id.im_item_accept_button)
        private val buttonDecline: Button? = itemView.findViewById(R.id.im_item_decline_button)
        private val button: Button = itemView.findViewById(R.id.im_item_cancel_button)

        private val errorText: TextView = itemView.findViewById(R.id.im_item_error_text)
        private val statusText: TextView? = itemView.findViewById(R.id.im_item_status_text)

        private lateinit var item: MessageListItemData.CpFileShareMessage

        init {
            // Accept and decline are never used by this row, so they are hidden once; bind never
            // touches them again.
            buttonAccept?.apply { setVisible(false) }
            buttonDecline?.apply { setVisible(false) }
            selectOverlay = itemView.findViewById(R.id.im_item_select_overlay)
            markOverlay = itemView.findViewById(R.id.im_item_mark_overlay)
        }

        fun bind(item: MessageListItemData.CpFileShareMessage, isLastMessage: Boolean, isReadReceiptsEnabled: Boolean) {
            this.item = item
            val vm = item.vm
            senderAvatar?.setVisible(vm.senderDescriptor.isVisible)
            senderAvatar?.loadAvatar(vm.senderDescriptor.avatar)
            senderName?.apply {
                setVisible(vm.senderDescriptor.isVisible)
            }
            senderName?.text = vm.senderDescriptor.name

            // The descriptor's drawable serves as both placeholder and error image, so a failed
            // load looks the same as one still in progress.
            image.getGlideSafe()
                    .loadFileInfo(vm.imageDescriptor.localUriForImage)
                    .placeholder(vm.imageDescriptor.drawableRes)
                    .error(vm.imageDescriptor.drawableRes)
                    .into(image)

            title.text = vm.title

            description.apply {
                setVisible(true)
                text = vm.description
            }

            progressBar.apply {
                setVisible(vm.progressDescriptor.isVisible)
                isIndeterminate = vm.progressDescriptor.isIndeterminate
                // With max fixed at 100, progressPercent maps straight to the fill: 40 fills 40%
                // of the bar.
                max = 100
                progress = vm.progressDescriptor.progressPercent
            }

            button.apply {
                setVisible(vm.buttonDescriptor.isVisible)
                text = vm.buttonDescriptor.text
                // After running the action with the button's context, the button's visibility
                // follows isVisibleAfterClick, and the row is not rebound.
                onClick {
                    vm.buttonDescriptor.action(button.context)
                    setVisible(vm.buttonDescriptor.isVisibleAfterClick)
                }
            }

            errorText.apply {
                setVisible(vm.errorDescriptor.isVisible)
                text = vm.errorDescriptor.text
                // Tapping the error line runs its action and hides the line until the next bind.
                onClick {
                    vm.errorDescriptor.action()
                    setVisible(false)
                }
            }

            statusText?.run {
                updateOutgoingStatus(this, isLastMessage, isReadReceiptsEnabled, item)
            }
        }
    }
}
