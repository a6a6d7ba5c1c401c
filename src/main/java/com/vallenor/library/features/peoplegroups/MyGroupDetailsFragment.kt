package com.vallenor.library.features.peoplegroups

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.FragmentGroupDetailBinding
import com.vallenor.library.databinding.GroupEventItemBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroup.JOIN_STATE
import com.vallenor.library.model.RealPeopleGroupMember
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Date

/**
 * A group the user is a member of: its name, members count, meeting and description, from the
 * group screen's UserGroupViewModel, with the leave button, the members strip (to the members
 * screen), invite friends and the group's events; a leader also edits the group and sees its
 * join requests. OtherGroupDetailFragment shows the join button instead.
 */
open class MyGroupDetailsFragment : AbstractFragment<PeopleGroupsArea, PeopleGroupDetailsActivity>() {

    private var _binding: FragmentGroupDetailBinding? = null
    protected val binding get() = _binding!!

    private val onGroupChange = Observer<PeopleGroup?> { group ->
        if (group != null && _binding != null) showGroup(group)
    }

    private val onJoinStatusChange = Observer<JOIN_STATE?> { joinState ->
        if (joinState != null && _binding != null) onJoinStatus(joinState)
    }

    private val onEventsChange = Observer<List<GroupEventDTO>> { events ->
        if (_binding != null) showEvents(events)
    }

    protected open fun showGroup(group: PeopleGroup) {
        binding.groupTitle.text = group.title
        binding.groupMembersCount.text = getQuantityString(R.plurals.peoplegroups_list_item_members_count, group.membersCount)
        binding.groupMeeting.text = group.meetingString
        binding.groupMeeting.visibility = if (group.meetingString.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.groupDescription.text = group.description

        binding.groupMemberPanel.visibility = if (group.isJoined) View.VISIBLE else View.GONE
        if (!group.isJoined) return
        binding.groupJoinButton.visibility = View.VISIBLE
        binding.groupJoinButton.isEnabled = true
        binding.groupJoinButton.setText(R.string.peoplegroups_details_leave_button)
        binding.groupJoinButton.setOnClickListener { owner!!.viewModel.leave() }

        PeopleGroupDetailsActivity.fillMembersList(this, binding.groupMembersStrip, group)
        binding.groupMembersStrip.root.setOnClickListener { showMembers() }
        binding.groupMembersButton.setOnClickListener { showMembers() }
        binding.groupInviteButton.setOnClickListener { owner!!.inviteFriends() }
        val leaderVisibility = if (group.amILeader) View.VISIBLE else View.GONE
        binding.groupEditButton.visibility = leaderVisibility
        binding.groupEditButton.setOnClickListener { editGroup(group) }
        binding.groupRequestsButton.visibility = leaderVisibility
        binding.groupRequestsButton.setOnClickListener { owner!!.showPendingRequests() }
    }

    /** The leave and save progress; OtherGroupDetailFragment shows the join progress instead. */
    protected open fun onJoinStatus(joinState: JOIN_STATE) {
        when (joinState) {
            JOIN_STATE.LEAVING -> {
                binding.groupJoinButton.isEnabled = false
                binding.groupJoinButton.setText(R.string.peoplegroups_details_leaving_button)
            }
            JOIN_STATE.SAVING -> {
                binding.groupEditButton.isEnabled = false
                binding.groupEditButton.setText(R.string.peoplegroups_details_saving_button)
            }
            JOIN_STATE.SAVED, JOIN_STATE.SAVE_ERROR -> {
                binding.groupEditButton.isEnabled = true
                binding.groupEditButton.setText(R.string.peoplegroups_details_edit_button)
                if (joinState == JOIN_STATE.SAVED) {
                    owner!!.showSnackBar(binding.groupTitle.text, getString(R.string.peoplegroups_details_saved))
                }
            }
            else -> {}
        }
    }

    private fun showEvents(events: List<GroupEventDTO>) {
        binding.groupEvents.removeAllViews()
        for (event in events) {
            val item = GroupEventItemBinding.inflate(layoutInflater, binding.groupEvents, true)
            val actor = event.actionBy
            val person = RealPeopleGroupMember(actor?.peopleUserId ?: "", "", actor?.firstName, actor?.lastName, null, null)
            item.event.text = getString(
                if (event.action == GroupEventAction.JOIN) R.string.peoplegroups_details_event_join else R.string.peoplegroups_details_event_leave,
                person.fullName
            )
            item.date.text = DateFormat.getMediumDateFormat(requireContext()).format(Date.from(event.details.startDate.toInstant()))
            PeopleGroupDetailsActivity.displayAvatar(this, item.avatar, person, 32f)
        }
    }

    private fun showMembers() {
        owner!!.setContent(MyGroupDetailsMembersFragment.newInstance(arguments), addToBackHistory = true)
    }

    /** A leader changes the group's name and description (UserGroupViewModel.updateGroup). */
    private fun editGroup(group: PeopleGroup) {
        val form = layoutInflater.inflate(R.layout.dialog_group_edit, null)
        val name = form.findViewById<EditText>(R.id.edit_group_name)!!.apply { setText(group.name) }
        val description = form.findViewById<EditText>(R.id.edit_group_description)!!.apply { setText(group.description) }
        owner!!.showDialog(
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.peoplegroups_details_edit_button)
                .setView(form)
                .setNegativeButton(R.string.cancel) { _, _ -> }
                .setPositiveButton(R.string.peoplegroups_details_save_button) { _, _ ->
                    owner!!.viewModel.updateGroup(UpdateGroupDataDTO(name = name.text.toString(), description = description.text.toString()))
                }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGroupDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        owner!!.viewModel.group.observe(viewLifecycleOwner, onGroupChange)
        owner!!.viewModel.joinStatus.observe(viewLifecycleOwner, onJoinStatusChange)
        owner!!.viewModel.groupEvents.observe(viewLifecycleOwner, onEventsChange)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(args: Bundle?): MyGroupDetailsFragment {
            val f = MyGroupDetailsFragment()
            f.arguments = args
            return f
        }
    }
}
