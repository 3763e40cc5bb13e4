package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.ldap.LdapEntry
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.voip.R

/**
 * The people of the LDAP directory: name and phone, and the e-mail of the entry the user opened.
 * A Filtered list has its matches highlighted.
 */
class LdapTabAdapter(private val state: AdapterState) : RecyclerView.Adapter<LdapTabAdapter.ViewHolder>() {

    sealed class ListData(val items: List<LdapEntry>) {
        class Unfiltered(items: List<LdapEntry>) : ListData(items)

        class Filtered(items: List<LdapEntry>, val queryFilter: QueryFilter, val tokens: QueryFilter.QueryTokens) : ListData(items)
    }

    /**
     * What outlives the adapter: the entry the user opened, if any.
     */
    class AdapterState(var openedEntry: LdapEntry?)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.ldap_item_name)
        val phone: TextView = itemView.findViewById(R.id.ldap_item_phone)
        val email: TextView = itemView.findViewById(R.id.ldap_item_email)
        lateinit var entry: LdapEntry
    }

    private var data: ListData = ListData.Unfiltered(emptyList())

    fun setData(data: ListData) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflateForRecycler(parent, R.layout.ldap_tab_item)).apply {
            itemView.onClick {
                state.openedEntry = if (state.openedEntry == entry) null else entry
                notifyDataSetChanged()
            }
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = data.items[position]
        holder.entry = entry
        holder.name.text = highlight(entry.name)
        holder.phone.text = highlight(entry.phone)
        holder.phone.visibility = if (entry.phone.isEmpty()) View.GONE else View.VISIBLE
        holder.email.text = highlight(entry.email)
        holder.email.visibility = if (state.openedEntry == entry && entry.email.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun highlight(text: String): CharSequence = when (val data = data) {
        is ListData.Unfiltered -> text
        is ListData.Filtered -> data.queryFilter.colorizeMatchesPossiblyModifyingCharSequence(text, data.tokens) ?: text
    }
}
