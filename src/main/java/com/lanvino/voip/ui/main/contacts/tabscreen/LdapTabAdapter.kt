/*
 * RecyclerView adapter over LDAP entries that uses the platform two-line list item, with the name
 * on the first line and the phone on the second. Setting data replaces the whole list and redraws
 * every row. When the data is Filtered, each text passes through its QueryFilter with the tokens
 * so that matches are coloured; Unfiltered text is shown unchanged.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.ldap.LdapEntry
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.dataprovider.QueryFilter

/** The people of the LDAP directory (name, phone); a Filtered list has its matches highlighted. */
class LdapTabAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    sealed class ListData(val items: List<LdapEntry>) {
        class Unfiltered(items: List<LdapEntry>) : ListData(items)
        class Filtered(items: List<LdapEntry>, val queryFilter: QueryFilter, val tokens: QueryFilter.QueryTokens) : ListData(items)
    }

    class AdapterState(val openedEntry: LdapEntry?)

    var data: ListData = ListData.Unfiltered(emptyList())
        set(value) {
            field = value
            /**
             * A full refresh, because the old and new lists are not compared.
             */
            notifyDataSetChanged()
        }

    override fun getItemCount() = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(inflateForRecycler(parent, android.R.layout.simple_list_item_2)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val entry = data.items[position]
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = highlight(entry.name)
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = highlight(entry.phone)
    }

    private fun highlight(text: String) =
        (data as? ListData.Filtered)?.run { queryFilter.colorizeMatchesPossiblyModifyingCharSequence(text, tokens) } ?: text
}
