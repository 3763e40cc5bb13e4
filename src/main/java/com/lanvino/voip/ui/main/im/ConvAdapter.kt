package com.lanvino.voip.ui.main.im

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.voip.R
import syvinor.itsAnImage
import torvilia.getExtension

/**
 * The message list: one IMViewHolder kind per row, chosen from what the item stands for.
 */
class ConvAdapter(
        private val dataProvider: InstantMessageDataProvider,
        private val callback: IInstantMessageListAdapterCallback
) : RecyclerView.Adapter<IMViewHolder>() {

    interface IInstantMessageListAdapterCallback {
        /** The conversation's name, shown in room invites. */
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

    /**
     * Where a row sits in a run of consecutive file-share thumbnails of the same direction.
     */
    enum class VerticalStackPosition { First, Middle, Last }

    companion object {
        @JvmStatic
        val linkColor: Int = R.color.im_link_color
    }

    private enum class Kind(val layout: Int) {
        TextIncoming(R.layout.im_text_incoming),
        TextOutgoing(R.layout.im_text_outgoing),
        FileIncoming(R.layout.im_media_incoming_file),
        FileOutgoing(R.layout.im_media_outgoing_file),
        ImageIncoming(R.layout.im_media_incoming_image),
        ImageOutgoing(R.layout.im_media_outgoing_image),
        InviteRoom(R.layout.im_invite_room),
        InviteConference(R.layout.im_invite_conference),
        InfoText(R.layout.im_local_info_text),
        DateDivider(R.layout.im_date_divider),
        UnreadBar(R.layout.im_unread_bar),
        GroupChatHeader(R.layout.im_group_chat_header),
        Filtered(R.layout.im_filtered_message),
        FileShareThumbnail(R.layout.im_file_share_thumbnail),
        FileShare(R.layout.im_file_share)
    }

    var items: List<MessageListItemData> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Ids of the selected messages; a non-empty set means select mode. */
    var selectedIds: Set<Long> = emptySet()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val isFiltered: Boolean
        get() = dataProvider.filterText.isNotEmpty()

    private fun itemAt(position: Int): MessageListItemData? = items.getOrNull(position)

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = kindOf(items[position]).ordinal

    private fun kindOf(item: MessageListItemData): Kind = when {
        item === MessageListItemData.NoMoreMessagesDivider || item is MessageListItemData.DateDivider -> Kind.DateDivider
        item is MessageListItemData.UnreadMessagesBar -> Kind.UnreadBar
        item === MessageListItemData.GroupChatHeader -> Kind.GroupChatHeader
        isFiltered -> Kind.Filtered
        item is MessageListItemData.CpFileShareThumbnail -> Kind.FileShareThumbnail
        item is MessageListItemData.CpFileShareMessage -> Kind.FileShare
        item.isLocalMessage -> Kind.InfoText
        item.roomInviteName != null -> Kind.InviteRoom
        item.isConferenceInvite -> Kind.InviteConference
        item.isFileTransfer && item.isIncomingFT() -> if (isImage(item)) Kind.ImageIncoming else Kind.FileIncoming
        item.isFileTransfer -> if (isImage(item)) Kind.ImageOutgoing else Kind.FileOutgoing
        item.isOutgoing -> Kind.TextOutgoing
        else -> Kind.TextIncoming
    }

    private fun isImage(item: MessageListItemData) = item.fileName?.let { itsAnImage(getExtension(it.toString())) } == true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IMViewHolder {
        val kind = Kind.values()[viewType]
        val view = LayoutInflater.from(parent.context).inflate(kind.layout, parent, false)
        return when (kind) {
            Kind.TextIncoming -> IMViewHolder.Text.Incoming(view)
            Kind.TextOutgoing -> IMViewHolder.Text.Outgoing(view)
            Kind.FileIncoming -> IMViewHolder.Media.IncomingFile(view)
            Kind.FileOutgoing -> IMViewHolder.Media.OutgoingFile(view)
            Kind.ImageIncoming -> IMViewHolder.Media.IncomingImage(view)
            Kind.ImageOutgoing -> IMViewHolder.Media.OutgoingImage(view)
            Kind.InviteRoom -> IMViewHolder.Invite.Room(view)
            Kind.InviteConference -> IMViewHolder.Invite.Conference(view)
            Kind.InfoText -> IMViewHolder.LocalMessage.InfoText(view)
            Kind.DateDivider -> IMViewHolder.LocalMessage.DateTimeDivider(view)
            Kind.UnreadBar -> IMViewHolder.LocalMessage.UnreadBar(view)
            Kind.GroupChatHeader -> IMViewHolder.LocalMessage.GroupChatHeader(view)
            Kind.Filtered -> IMViewHolder.FilteredMessage(view)
            Kind.FileShareThumbnail -> IMViewHolder.CpFileShareThumbnailViewHolder(view)
            Kind.FileShare -> IMViewHolder.CpFileShareViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: IMViewHolder, position: Int) {
        val item = itemAt(position) ?: return
        val previous = itemAt(position - 1)
        val next = itemAt(position + 1)
        val isLast = position == itemCount - 1
        val readReceipts = BriaGraph.settings.getBool(ESetting.FeatureReadReceipts)
        val isInSelectMode = selectedIds.isNotEmpty()
        val context = holder.context
        if (holder.isSelectable()) {
            holder.setSelection(item.id in selectedIds)
        }
        when (holder) {
            is IMViewHolder.Text -> {
                val isChatRoom = dataProvider.chatRoom != null
                val text = EmoticonUtils.injectEmoticons(item.getMessage(context))
                holder.text.text = holder.processMentions(text, context.getColor(linkColor), isChatRoom, callback, item.isIncoming)
                holder.updateBubbleShape(previous, item, next)
                if (item.articleTitle != null) {
                    holder.updateArticle(item, GlideApp.with(holder.itemView).asBitmap(), RequestOptions(), false)
                } else {
                    holder.articleContainer.visibility = View.GONE
                }
                holder.itemView.setOnClickListener { if (isInSelectMode) callback.toggleSelection(item.id) }
                holder.itemView.setOnLongClickListener {
                    callback.toggleSelection(item.id)
                    true
                }
                when (holder) {
                    is IMViewHolder.Text.Incoming -> {
                        holder.name.visibility = if (isChatRoom) View.VISIBLE else View.GONE
                        val buddy = item.jid?.let { holder.getXmppBuddy(getAccount(), it) }
                        holder.name.text = buddy?.formattedNames?.nameForDisplay ?: item.jid?.substringAfter('/')
                        holder.loadAndShowAvatar(holder.avatar, buddy?.let { Avatar.of(it) } ?: Avatar.None)
                    }
                    is IMViewHolder.Text.Outgoing -> holder.updateStatus(item, isLast, readReceipts, callback)
                }
            }
            is IMViewHolder.Media -> {
                holder.update(item, callback, isInSelectMode, isLast, readReceipts)
                if (holder is IMViewHolder.Media.OutgoingImage) {
                    item.fileInfo?.let { holder.loadImage(it) }
                }
            }
            is IMViewHolder.Invite.Room -> holder.bind(item, isLast, readReceipts, callback)
            is IMViewHolder.Invite.Conference -> {
                val displayName = if (item.isIncoming) {
                    item.jid?.let { holder.getXmppBuddy(getAccount(), it)?.formattedNames?.nameForDisplay ?: it }
                } else {
                    null
                }
                holder.bind(item, displayName, isLast, readReceipts, callback, BriaGraph.collaborationController)
            }
            is IMViewHolder.LocalMessage.InfoText -> holder.setText(item.rawText)
            is IMViewHolder.LocalMessage.DateTimeDivider -> holder.bind(item)
            is IMViewHolder.LocalMessage.UnreadBar -> holder.bind(item as MessageListItemData.UnreadMessagesBar)
            is IMViewHolder.LocalMessage.GroupChatHeader -> Unit
            is IMViewHolder.FilteredMessage -> holder.setView(item, dataProvider, callback,
                    SearchQueryColorizer(context.getColor(linkColor)), dataProvider.filterText)
            is IMViewHolder.CpFileShareThumbnailViewHolder -> holder.bind(item as MessageListItemData.CpFileShareThumbnail,
                    callback, stackPosition(previous, item, next), isInSelectMode, isLast, readReceipts)
            is IMViewHolder.CpFileShareViewHolder -> holder.bind(item as MessageListItemData.CpFileShareMessage, isLast, readReceipts)
        }
    }

    private fun getAccount() = (dataProvider.chatRoom?.accountId ?: dataProvider.imConversationData?.accountId)?.let {
        BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(it, EAccountType.Xmpp))
    }

    /**
     * Thumbnails of the same direction next to each other form a stack; a lone one is First.
     */
    private fun stackPosition(previous: MessageListItemData?, item: MessageListItemData.CpFileShareThumbnail, next: MessageListItemData?): VerticalStackPosition {
        val samePrevious = previous is MessageListItemData.CpFileShareThumbnail && previous.vm.isOutgoing == item.vm.isOutgoing
        val sameNext = next is MessageListItemData.CpFileShareThumbnail && next.vm.isOutgoing == item.vm.isOutgoing
        return when {
            samePrevious && sameNext -> VerticalStackPosition.Middle
            samePrevious -> VerticalStackPosition.Last
            else -> VerticalStackPosition.First
        }
    }
}
