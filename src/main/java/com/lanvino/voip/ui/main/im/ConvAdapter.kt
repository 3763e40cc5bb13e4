/*
 * Binds a conversation's message list to RecyclerView rows. kindOf chooses a Kind for each item,
 * and its ordinal serves as the view type. onCreateViewHolder turns that ordinal back into a
 * layout and holder constructor. onBindViewHolder fills the holder according to its subclass and
 * uses the neighbouring items for bubble shape and thumbnail stacking. Assigning items or
 * selectedIds redraws every row. Row actions go out through the callback, and the data provider's
 * filterText decides whether ordinary messages are drawn as search results.
 */
package com.lanvino.voip.ui.main.im

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.voip.R
import syvinor.itsAnImage
import torvilia.getExtension

/** The message list: one IMViewHolder kind per row, chosen from what the item stands for. */
class ConvAdapter(
        private val dataProvider: InstantMessageDataProvider,
        private val callback: IInstantMessageListAdapterCallback
) : RecyclerView.Adapter<IMViewHolder>() {

    /**
     * toggleSelection is called directly in onBindViewHolder; the callback is also handed to the
     * holders.
     */
    interface IInstantMessageListAdapterCallback {
        val conversationTitle: String?
        fun onMentionClicked(mention: String)
        fun onMentionLongClicked(mention: String)
        fun onResendMessage(item: MessageListItemData)
        fun toggleSelection(id: Long)
        fun onFileClicked(item: MessageListItemData)
        fun onCancelFileTransfer(item: MessageListItemData)
        fun onAcceptFileTransfer(item: MessageListItemData)
        fun onDeclineFileTransfer(item: MessageListItemData)
        fun onJoinRoomClicked(item: MessageListItemData)
        fun onFilteredMessageClicked(item: MessageListItemData)
    }

    /** Where a thumbnail sits in a run of file-share thumbnails of the same direction. */
    enum class VerticalStackPosition { First, Middle, Last }

    companion object {
        /**
         * A color resource id, resolved with context.getColor at bind time for mention links and
         * search highlighting.
         */
        val linkColor = R.color.im_link_color
    }

    /**
     * The view type is the ordinal, so creation and binding both go through this enum. Some kinds
     * share a layout and differ only by holder class, for example InfoText and GroupChatHeader.
     */
    private enum class Kind(val layout: Int, val create: (View) -> IMViewHolder) {
        TextIncoming(R.layout.im_text_incoming, IMViewHolder.Text::Incoming),
        TextOutgoing(R.layout.im_text_outgoing, IMViewHolder.Text::Outgoing),
        FileIncoming(R.layout.im_media_incoming, IMViewHolder.Media::IncomingFile),
        FileOutgoing(R.layout.im_media_outgoing, IMViewHolder.Media::OutgoingFile),
        ImageIncoming(R.layout.im_media_incoming, IMViewHolder.Media::IncomingImage),
        ImageOutgoing(R.layout.im_media_outgoing, IMViewHolder.Media::OutgoingImage),
        InviteRoom(R.layout.im_invite, IMViewHolder.Invite::Room),
        InviteConference(R.layout.im_invite, IMViewHolder.Invite::Conference),
        InfoText(R.layout.im_local_info_text, IMViewHolder.LocalMessage::InfoText),
        DateDivider(R.layout.im_date_divider, IMViewHolder.LocalMessage::DateTimeDivider),
        UnreadBar(R.layout.im_unread_bar, IMViewHolder.LocalMessage::UnreadBar),
        GroupChatHeader(R.layout.im_local_info_text, IMViewHolder.LocalMessage::GroupChatHeader),
        Filtered(R.layout.im_filtered_message, IMViewHolder::FilteredMessage),
        FileShareThumbnail(R.layout.im_file_share_thumbnail, IMViewHolder::CpFileShareThumbnailViewHolder),
        FileShare(R.layout.im_file_share, IMViewHolder::CpFileShareViewHolder)
    }

    /**
     * Changes reach the view only by assigning a new value here, and each assignment redraws the
     * whole list.
     */
    var items: List<MessageListItemData> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** A non-empty set means select mode. */
    var selectedIds: Set<Long> = emptySet()
        set(value) {
            // A full rebind refreshes each selectable holder's checked state and the select-mode
            // flag captured by the click listeners.
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * onCreateViewHolder reverses this with Kind.values().
     */
    override fun getItemViewType(position: Int) = kindOf(items[position]).ordinal

    /**
     * Branch order matters. Dividers, the unread bar and the group header keep their own look
     * during a search, but every other item becomes Filtered while filterText is not blank, before
     * the file-share, invite, file-transfer and text checks run.
     */
    private fun kindOf(item: MessageListItemData): Kind = when {
        item === MessageListItemData.NoMoreMessagesDivider || item is MessageListItemData.DateDivider -> Kind.DateDivider
        item is MessageListItemData.UnreadMessagesBar -> Kind.UnreadBar
        item === MessageListItemData.GroupChatHeader -> Kind.GroupChatHeader
        dataProvider.filterText.isNotBlank() -> Kind.Filtered
        item is MessageListItemData.CpFileShareThumbnail -> Kind.FileShareThumbnail
        item is MessageListItemData.CpFileShareMessage -> Kind.FileShare
        // Local messages are checked before invites and transfers, so a local item is always info
        // text.
        item.isLocalMessage -> Kind.InfoText
        item.roomInviteName != null -> Kind.InviteRoom
        item.isConferenceInvite -> Kind.InviteConference
        item.isFileTransfer -> {
            // An item with no fileName counts as a plain file. An incoming transfer whose
            // extension itsAnImage accepts becomes ImageIncoming.
            val image = item.fileName?.let { itsAnImage(getExtension(it.toString())) } == true
            if (item.isIncomingFT()) if (image) Kind.ImageIncoming else Kind.FileIncoming
            else if (image) Kind.ImageOutgoing else Kind.FileOutgoing
        }
        // Whatever is left and not outgoing is drawn as incoming text.
        item.isOutgoing -> Kind.TextOutgoing
        else -> Kind.TextIncoming
    }

    /**
     * The layout and the holder factory come from the same Kind, so the holder class always
     * matches what kindOf chose.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Kind.values()[viewType].let {
        it.create(LayoutInflater.from(parent.context).inflate(it.layout, parent, false))
    }

    override fun onBindViewHolder(holder: IMViewHolder, position: Int) {
        val item = items[position]
        // previous and next are null at the ends of the list, which bubble shaping and
        // stackPosition take as "no neighbour".
        val previous = items.getOrNull(position - 1)
        val next = items.getOrNull(position + 1)
        val isLast = position == items.size - 1
        // The setting is read again on every bind, so a change shows on the next redraw.
        val receipts = BriaGraph.settings.getBool(ESetting.FeatureReadReceipts)
        // Captured by the click listener below, so it reflects selectedIds at bind time; the full
        // redraw on each selectedIds change keeps it current.
        val selecting = selectedIds.isNotEmpty()
        val context = holder.context
        if (holder.isSelectable()) holder.setSelection(item.id in selectedIds)
        // The casts in the branches hold because kindOf picks UnreadBar, FileShareThumbnail and
        // FileShare only for items of those types.
        when (holder) {
            is IMViewHolder.Text -> {
                val isRoom = dataProvider.chatRoom != null
                holder.text.text = holder.processMentions(EmoticonUtils.injectEmoticons(item.getMessage(context)),
                        context.getColor(linkColor), isRoom, callback, item.isIncoming)
                holder.updateBubbleShape(previous, item, next)
                // A tap toggles selection only in select mode, while a long press always toggles
                // and so can start select mode.
                holder.itemView.setOnClickListener { if (selecting) callback.toggleSelection(item.id) }
                holder.itemView.setOnLongClickListener {
                    callback.toggleSelection(item.id)
                    true
                }
                if (holder is IMViewHolder.Text.Incoming) {
                    // Sender names are shown only in chat rooms.
                    holder.name.visibility = if (isRoom) View.VISIBLE else View.GONE
                    val buddy = item.jid?.let { holder.getXmppBuddy(account(), it) }
                    // Without a buddy, the name is the part of the jid after '/':
                    // "room@host/alice" shows "alice", and a jid with no '/' is shown whole.
                    holder.name.text = buddy?.formattedNames?.nameForDisplay ?: item.jid?.substringAfter('/')
                    // Avatar.None is used when no buddy is found.
                    holder.loadAndShowAvatar(holder.avatar, buddy?.let { Avatar.of(it) } ?: Avatar.None)
                } else if (holder is IMViewHolder.Text.Outgoing) {
                    holder.updateStatus(item, isLast, receipts, callback)
                }
            }
            is IMViewHolder.Media -> {
                holder.update(item, callback, selecting, isLast, receipts)
                // Only outgoing images load their file here; incoming media is handled entirely in
                // update.
                if (holder is IMViewHolder.Media.OutgoingImage) item.fileInfo?.let { holder.loadImage(it) }
            }
            is IMViewHolder.Invite.Room -> holder.bind(item, isLast, receipts, callback)
            is IMViewHolder.Invite.Conference -> {
                // An incoming invite names the sender by buddy display name, else by the raw jid;
                // an outgoing invite passes null.
                val name = if (item.isIncoming) item.jid?.let { holder.getXmppBuddy(account(), it)?.formattedNames?.nameForDisplay ?: it } else null
                holder.bind(item, name, isLast, receipts, callback, BriaGraph.collaborationController)
            }
            is IMViewHolder.LocalMessage.InfoText -> holder.setText(item.rawText)
            is IMViewHolder.LocalMessage.DateTimeDivider -> holder.bind(item)
            is IMViewHolder.LocalMessage.UnreadBar -> holder.bind(item as MessageListItemData.UnreadMessagesBar)
            is IMViewHolder.LocalMessage.GroupChatHeader -> Unit
            is IMViewHolder.FilteredMessage -> holder.setView(item, dataProvider, callback,
                    SearchQueryColorizer(context.getColor(linkColor)), dataProvider.filterText)
            is IMViewHolder.CpFileShareThumbnailViewHolder -> holder.bind(item as MessageListItemData.CpFileShareThumbnail,
                    callback, stackPosition(previous, item, next), selecting, isLast, receipts)
            is IMViewHolder.CpFileShareViewHolder -> holder.bind(item as MessageListItemData.CpFileShareMessage, isLast, receipts)
        }
    }

    /**
     * The chat room's account id takes precedence over the conversation's; with neither, the
     * result is null. The lookup runs again for each bound row that needs it.
     */
    private fun account() = (dataProvider.chatRoom?.accountId ?: dataProvider.imConversationData?.accountId)?.let {
        BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(it, EAccountType.Xmpp))
    }

    /**
     * Groups runs of thumbnails of the same direction. Outgoing thumbnails at 4, 5 and 6, with
     * text at 3 and 7, give First, Middle, Last. A lone thumbnail is First, and a new run starts
     * wherever the direction changes.
     */
    private fun stackPosition(previous: MessageListItemData?, item: MessageListItemData.CpFileShareThumbnail, next: MessageListItemData?): VerticalStackPosition {
        fun same(o: MessageListItemData?) = o is MessageListItemData.CpFileShareThumbnail && o.vm.isOutgoing == item.vm.isOutgoing
        return if (!same(previous)) VerticalStackPosition.First else if (same(next)) VerticalStackPosition.Middle else VerticalStackPosition.Last
    }
}
