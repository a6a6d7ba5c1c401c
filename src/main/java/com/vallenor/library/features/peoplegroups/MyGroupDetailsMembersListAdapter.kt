/*
 * Binds a RecyclerView of group members behind one fixed invite cell, so adapter position p shows
 * shownMembers[p - 1]. It keeps the full list apart from the shown one. updateDataSet and the
 * Filter both derive shownMembers from allMembers with the same case-insensitive substring match,
 * and the last search text is kept so that new data stays filtered. Blocked and leader marks are
 * read from the fragment's view model at bind time, which is why any blockedUsers change triggers
 * a full rebind.
 */
package com.vallenor.library.features.peoplegroups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.model.PeopleGroupMember
import java.util.Locale

/**
 * The members grid of MyGroupDetailsMembersFragment: an "invite friends" cell, then the members
 * (leaders first, as given) with their leader and blocked marks. The filter keeps the members
 * whose name holds the search text. A leader's tap on a member opens its sheet
 * (MyGroupDetailsMembersFragment.selectMember).
 */
class MyGroupDetailsMembersListAdapter(
    private val fragment: MyGroupDetailsMembersFragment,
    members: List<PeopleGroupMember>,
    private val amILeader: Boolean
) : RecyclerView.Adapter<MyGroupDetailsMembersListAdapter.MemberHolder>(), Filterable {

    /**
     * Unfiltered source that every filter pass starts from.
     */
    private var allMembers: List<PeopleGroupMember> = members
    /**
     * What the grid shows after the invite cell.
     */
    private var shownMembers: List<PeopleGroupMember> = members
    /**
     * Last published search text; null means no filtering.
     */
    private var query: CharSequence? = null

    init {
        // The blocked users come in after the members (SharedBlockedUsersViewModel)
        fragment.viewModel.blockedUsers.observe(fragment.viewLifecycleOwner) { notifyDataSetChanged() }
    }

    /** Puts in a new member list, filtered by the last search text. */
    fun updateDataSet(members: List<PeopleGroupMember>) {
        allMembers = members
        shownMembers = filtered(members, query)
        notifyDataSetChanged()
    }

    /**
     * Plus one for the invite cell, so an empty or fully filtered list still shows one cell.
     */
    override fun getItemCount(): Int = shownMembers.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_INVITE else TYPE_MEMBER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberHolder =
        MemberHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_group_member, parent, false))

    override fun onBindViewHolder(holder: MemberHolder, position: Int) {
        if (position == 0) {
            // Every row uses the same layout, so a holder may come from a member row; this resets
            // state left on its avatar view.
            holder.avatar.tag = null
            holder.avatar.setImageResource(R.drawable.ic_add_black_24dp)
            holder.name.setText(R.string.peoplegroups_details_invite_button)
            holder.mark.visibility = View.GONE
            holder.itemView.setOnClickListener { fragment.inviteFriends() }
            return
        }
        val member = shownMembers[position - 1]
        val group = fragment.viewModel.group.value
        PeopleGroupDetailsActivity.displayAvatar(fragment, holder.avatar, member, 64f)
        holder.name.text = member.fullName
        // A member with an empty thubUserId is never marked blocked, and a blocked list not yet
        // loaded counts as empty. Blocked wins over leader, so a blocked leader shows only the
        // blocked mark.
        val blocked = member.thubUserId.isNotEmpty() && fragment.viewModel.blockedUsers.value.orEmpty().contains(member.thubUserId)
        val mark = when {
            blocked -> R.string.peoplegroups_details_members_blocked
            group?.isLeader(member) == true -> R.string.peoplegroups_details_members_leader
            else -> 0
        }
        // 0 stands for "no mark", since a string resource id is never 0.
        holder.mark.visibility = if (mark == 0) View.GONE else View.VISIBLE
        if (mark != 0) holder.mark.setText(mark)
        // A recycled holder may still carry the invite cell's listener, so non-leaders must clear
        // it and turn clicks off explicitly.
        if (amILeader) {
            holder.itemView.setOnClickListener { fragment.selectMember(member) }
        } else {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
    }

    override fun getFilter(): Filter = object : Filter() {
        // Runs on the Filter's worker thread; it only reads allMembers and builds a new list, and
        // publishResults swaps it in on the main thread.
        override fun performFiltering(constraint: CharSequence?): FilterResults =
            FilterResults().apply {
                val list = filtered(allMembers, constraint)
                values = list
                count = list.size
            }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Stored so a later updateDataSet applies the same search.
            query = constraint
            // The cast holds because performFiltering always stores a list of members.
            shownMembers = results.values as List<PeopleGroupMember>
            notifyDataSetChanged()
        }
    }

    class MemberHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView = view.findViewById<ImageView>(R.id.avatar)!!
        val name: TextView = view.findViewById<TextView>(R.id.name)!!
        /**
         * The layout's leader view carries both the leader and the blocked label.
         */
        val mark: TextView = view.findViewById<TextView>(R.id.leader)!!
    }

    companion object {
        private const val TYPE_INVITE = 0
        private const val TYPE_MEMBER = 1

        private fun filtered(members: List<PeopleGroupMember>, query: CharSequence?): List<PeopleGroupMember> {
            // Trims the query and lower-cases it in the default locale; for example " Ann "
            // matches "Joanna Smith".
            val text = query?.toString()?.trim()?.lowercase(Locale.getDefault())
            // A null, empty or whitespace-only query returns the given list itself, unfiltered.
            if (text.isNullOrEmpty()) return members
            return members.filter { it.fullName.lowercase(Locale.getDefault()).contains(text) }
        }
    }
}
