/*
 * Displays T9 search results in a RecyclerView as contact rows, a no-results row or a
 * missing-permission row, chosen per position from the T9ListItem variant. setData replaces the
 * whole list and redraws it. getItemViewType maps each item to a view type, onCreateViewHolder
 * inflates the layout and wires click handlers once per holder, and onBindViewHolder fills in only
 * the contact rows. Contact text uses mContrastColor, which starts from the phone-number
 * background setting and is replaced by setViewHolderBackgroundColor. Multi-window mode switches
 * contact rows to a separate layout.
 */
package com.lanvino.voip.ui.main.dialer

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R

/**
 * Takes the branding helper and two callbacks: one for the permission button on the NoPermission
 * row and one for taps on a contact row.
 */
class T9ContactAdapter(
		private val branding: Branding,
		private val requestPermissionClicked: () -> Unit,
		private val onItemClicked: (T9ListItem.Contact) -> Unit
) : RecyclerView.Adapter<T9ContactAdapter.ViewHolder>() {

	/**
	 * Sealed, so the when in onBindViewHolder can cover every holder kind and stay exhaustive.
	 */
	sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		class Contact(itemView: View) : ViewHolder(itemView) {
			/**
			 * Assigned on each bind and read by the click listener set at creation, so a tap
			 * reports the contact currently bound to this holder, even after recycling.
			 */
			lateinit var item: T9ListItem.Contact
			var itemPhoto: ImageView = itemView.findViewById(R.id.t9_item_relative_avatar)
			var itemName1: TextView = itemView.findViewById(R.id.t9_item_relative_first_name)
			var itemAdditionalIcon: ImageView = itemView.findViewById(R.id.t9_item_relative_presence)
			var itemAdditionalNote: TextView = itemView.findViewById(R.id.t9_item_relative_last_presence_note)
		}

		class NoResults(itemView: View) : ViewHolder(itemView) {
			var text: TextView = itemView.findViewById(R.id.t9_no_items_text)
		}

		class NoPermission(itemView: View) : ViewHolder(itemView) {
			var text: TextView = itemView.findViewById(R.id.missing_permission_error_state_text_view)
			var button: View = itemView.findViewById(R.id.missing_permission_error_state_request_button)

			/**
			 * The explanation text never changes, so it is set once here rather than on every
			 * bind.
			 */
			init {
				text.setText(R.string.tContactsListPermissionRequestExplanation)
			}
		}
	}

	/**
	 * Replaced as a whole by setData; the initial empty list gives zero rows.
	 */
	private var data: List<T9ListItem> = emptyList()

	/**
	 * Text colour for contact rows, computed from the colour setting at construction and replaced
	 * by setViewHolderBackgroundColor.
	 */
	private var mContrastColor = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneNumberBackground)))

	private var mMultiWindowMode = false

	private var mViewHolderBackgroundColor = 0

	/**
	 * Full refresh with no diffing, so every visible row is rebound.
	 */
	fun setData(data: List<T9ListItem>) {
		this.data = data
		notifyDataSetChanged()
	}

	override fun getItemCount() = data.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
			when (viewType) {
				// The view type carries the multi-window flag, so a holder of the other layout is
				// never reused after the flag changes.
				TYPE_CONTACT, TYPE_CONTACT_MULTIWINDOW -> ViewHolder.Contact(inflateForRecycler(parent, if (viewType == TYPE_CONTACT_MULTIWINDOW) R.layout.t9_item_multiwindow else R.layout.t9_item_relative)).apply {
					// Set once per holder; item is read at tap time, not at creation.
					itemView.onClick { onItemClicked(item) }
					branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
				}

				TYPE_NO_ITEMS -> ViewHolder.NoResults(inflateForRecycler(parent, R.layout.t9_no_items)).apply {
					branding.colorTextContrasted(text, ESetting.ColorPhoneNumberBackground)
				}

				TYPE_NO_PERMISSION -> ViewHolder.NoPermission(inflateForRecycler(parent, R.layout.t9_missing_permission)).apply {
					branding.colorTextContrasted(text, ESetting.ColorPhoneNumberBackground)
					button.onClick { requestPermissionClicked() }
				}

				else -> {
					// An unknown view type is reported through CrashInDebug, and a NoPermission
					// holder on another layout is still returned so RecyclerView receives a view.
					CrashInDebug.with(TAG, "Unknown viewType: $viewType")
					ViewHolder.NoPermission(inflateForRecycler(parent, R.layout.missing_permission_error_state))
				}
			}

	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		ensure exhaustive when (viewHolder) {
			is ViewHolder.Contact -> {
				// The cast holds because getItemViewType gives a contact view type only to
				// T9ListItem.Contact entries.
				val contact = data[position] as T9ListItem.Contact
				viewHolder.item = contact

				viewHolder.itemPhoto.loadAvatar(contact.avatar)
				// A recycled holder may still show an earlier contact's icon, so the icon is
				// cleared when there is no presence.
				if (contact.presenceStatus != null) {
					viewHolder.itemAdditionalIcon.setImageResource(contact.presenceStatus!!.iconResourceId)
				} else {
					viewHolder.itemAdditionalIcon.setImageDrawable(null)
				}
				viewHolder.itemName1.text = contact.displayName
				viewHolder.itemName1.setTextColor(mContrastColor)
				viewHolder.itemAdditionalNote.setTextColor(mContrastColor)

				// An empty label shows the number alone; otherwise a label "Home" with number
				// "555" is shown as "Home: 555".
				val label = contact.labelForNumber
				viewHolder.itemAdditionalNote.text = if (label.isEmpty()) contact.number else SpannableStringBuilder()
						.append(label)
						.append(": ")
						.append(contact.number)
			}
			is ViewHolder.NoPermission -> {}
			is ViewHolder.NoResults -> {}
		}
	}

	/**
	 * Only the derived contrast colour is used when drawing. No redraw is requested, so rows
	 * already on screen keep the old colour until they are rebound.
	 */
	fun setViewHolderBackgroundColor(color: Int) {
		mViewHolderBackgroundColor = color
		mContrastColor = Coloring.getContrastColor(color)
	}

	/**
	 * Redraws only when the flag actually changes; the changed contact view types then force new
	 * holders with the other layout.
	 */
	fun setMultiWindowMode(multiWindowMode: Boolean) {
		if (mMultiWindowMode != multiWindowMode) {
			mMultiWindowMode = multiWindowMode
			notifyDataSetChanged()
		}
	}

	/**
	 * Contact rows get one of two view types, depending on the multi-window flag at the time of
	 * the call.
	 */
	override fun getItemViewType(position: Int) =
			when (data[position]) {
				is T9ListItem.Contact -> if (mMultiWindowMode) TYPE_CONTACT_MULTIWINDOW else TYPE_CONTACT
				T9ListItem.NoPermission -> TYPE_NO_PERMISSION
				T9ListItem.NoResults -> TYPE_NO_ITEMS
			}
}

private const val TAG = "T9ContactAdapter"

/**
 * View type ids; the four values only need to be distinct.
 */
private const val TYPE_CONTACT = 1
private const val TYPE_NO_ITEMS = 2
private const val TYPE_NO_PERMISSION = 3
private const val TYPE_CONTACT_MULTIWINDOW = 4
