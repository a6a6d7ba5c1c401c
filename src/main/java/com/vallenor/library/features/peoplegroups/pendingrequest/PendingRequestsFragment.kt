/*
 * Shows a panel of join requests to accept or decline, driven by a church-scoped
 * PendingRequestViewModel. The view model is created in notifyChurch, once a church is known and
 * the view exists. Its list observer filters by the optional group id and toggles the empty
 * message. A static weak reference tracks the most recently attached panel, so companion calls can
 * close it without keeping the fragment alive; onDetach clears that reference only if it still
 * points to this instance. Results of accept, decline and refresh come back through the view
 * model's list, error and accepted-group events.
 */
package com.vallenor.library.features.peoplegroups.pendingrequest

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.GroupJoinRequestItemBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.peoplegroups.GroupJoinRequestDTO
import com.vallenor.library.model.Church
import com.vallenor.library.model.RealPeopleGroupMember
import com.vallenor.library.view.NpaLinearLayoutManager
import com.vallenor.library.viewmodel.ChurchDependantViewModelFactory
import java.lang.ref.WeakReference

/**
 * The panel of the pending join requests of a group (the group id in com.vallenor.XTRA_ENTRY_ID;
 * all the led groups' requests without it), opened over a screen that supports it
 * (SupportsPendingRequestPanel): accept or decline each. At most one is open at a time; the
 * companion closes it.
 */
class PendingRequestsFragment : AbstractFragment<PeopleGroupsArea, LibAbstractActivity<LibApplication>>() {

    /**
     * A screen that can host the pending requests panel.
     */
    interface SupportsPendingRequestPanel

    /**
     * Set once in notifyChurch; while null, no requests are loaded and the row buttons do nothing.
     */
    private var viewModel: PendingRequestViewModel? = null
    private val adapter = RequestsAdapter()

    /**
     * Null shows the requests of every group.
     */
    private val groupId: String?
        get() = arguments?.getString("com.vallenor.XTRA_ENTRY_ID")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A newly attached panel replaces the reference to an older one without closing it, so the
        // companion can close only the last one attached.
        openPanel = WeakReference(this)
    }

    override fun onDetach() {
        // The identity check keeps the newer panel's reference when an older panel detaches after
        // the newer one attached.
        if (openPanel?.get() === this) {
            openPanel = null
        }
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pending_requests, container, false)
        view.findViewById<RecyclerView>(R.id.pending_requests_list)!!.apply {
            layoutManager = NpaLinearLayoutManager(requireContext())
            adapter = this@PendingRequestsFragment.adapter
        }
        return view
    }

    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)
        // Ignores a null church and any call after setup, and waits for an existing view, because
        // the observers below need viewLifecycleOwner.
        if (newChurch == null || viewModel != null || view == null) return
        // Scoped to this fragment's ViewModelStore, so a recreated fragment gets the same instance
        // back.
        val vm = ViewModelProvider(this, ChurchDependantViewModelFactory(mApplication!!, newChurch))[PendingRequestViewModel::class.java]
        viewModel = vm
        // Filtered here, so one list serves both the single-group panel and the all-groups panel;
        // with groupId "g1", only requests for "g1" stay.
        vm.pendingRequests.observe(viewLifecycleOwner) { requests ->
            adapter.submit(requests.filter { groupId == null || it.groupId == groupId })
            // Read after submit, so itemCount reflects the filtered list.
            requireView().findViewById<View>(R.id.pending_requests_empty)!!.visibility =
                if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
        vm.error.observe(viewLifecycleOwner) { error ->
            owner?.showErrorSnackbar(requireView(), error.cause, error.message)
        }
        // The group screen shows the accepted member
        vm.acceptedGroupId.observe(viewLifecycleOwner) {
            (owner as? PeopleGroupDetailsActivity)?.viewModel?.refreshGroup()
        }
        // The reloaded list arrives through the pendingRequests observer set up above.
        vm.refresh()
    }

    /**
     * Closes the panel: removes it from its fragment manager.
     */
    private fun hide() {
        // Skips a panel that is no longer added, where parentFragmentManager would throw.
        if (isAdded) {
            // commit runs later, and onDetach clears openPanel once the removal executes.
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    private inner class RequestsAdapter : RecyclerView.Adapter<RequestsAdapter.Holder>() {
        private var requests: List<GroupJoinRequestDTO> = emptyList()

        fun submit(list: List<GroupJoinRequestDTO>) {
            requests = list
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = requests.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(GroupJoinRequestItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val request = requests[position]
            // Wraps the request's fields as a member so that the shared fullName and avatar
            // display apply.
            val person = RealPeopleGroupMember(request.peopleUserId, "", request.firstName, request.lastName, request.avatarImage, null)
            // The title comes from the area's loaded groups; an unknown group id shows an empty
            // title.
            val groupTitle = getArea()?.getEntryById(request.groupId)?.title ?: ""
            holder.binding.description.text = getString(R.string.peoplegroups_pendingrequest_description, person.fullName, groupTitle)
            PeopleGroupDetailsActivity.displayAvatar(this@PendingRequestsFragment, holder.binding.avatar, person, 40f)
            // A row leaves the list only when pendingRequests publishes an updated list after the
            // action.
            holder.binding.acceptButton.setOnClickListener { viewModel?.accept(request) }
            holder.binding.declineButton.setOnClickListener { viewModel?.decline(request) }
        }

        inner class Holder(val binding: GroupJoinRequestItemBinding) : RecyclerView.ViewHolder(binding.root)
    }

    companion object {
        /**
         * Weak, so the companion never keeps a removed panel in memory.
         */
        private var openPanel: WeakReference<PendingRequestsFragment>? = null

        fun newInstance(args: Bundle?): PendingRequestsFragment = PendingRequestsFragment().apply { arguments = args }

        /**
         * Closes the open panel, if any.
         */
        fun hidePendingRequests() {
            openPanel?.get()?.hide()
        }

        /**
         * Back closes the open panel first.
         *
         * @return true when a panel was open (and is now closed)
         */
        fun onBackPressed(): Boolean {
            val panel = openPanel?.get() ?: return false
            panel.hide()
            return true
        }
    }
}
