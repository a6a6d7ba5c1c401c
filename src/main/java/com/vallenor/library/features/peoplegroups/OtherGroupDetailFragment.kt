package com.vallenor.library.features.peoplegroups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.FragmentOtherGroupDetailBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroup.JOIN_STATE

/**
 * A group the user has not joined: its name, members count, meeting and description, and a button
 * that follows the join state of the group screen's UserGroupViewModel (join or request to join,
 * the request's progress, leave).
 */
class OtherGroupDetailFragment : AbstractFragment<PeopleGroupsArea, PeopleGroupDetailsActivity>() {

    private var _binding: FragmentOtherGroupDetailBinding? = null
    private val binding get() = _binding!!

    private var group: PeopleGroup? = null

    private val onGroupChange = Observer<PeopleGroup?> { group ->
        if (group == null || _binding == null) return@Observer
        this.group = group
        binding.groupTitle.text = group.title
        binding.groupMembersCount.text = getQuantityString(R.plurals.peoplegroups_list_item_members_count, group.membersCount)
        binding.groupMeeting.text = group.meetingString
        binding.groupMeeting.visibility = if (group.meetingString.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.groupDescription.text = group.description
        setJoinButton(group.joinState)
    }

    private val onJoinStatusChange = Observer<JOIN_STATE?> { joinState ->
        if (joinState != null && _binding != null && group != null) setJoinButton(joinState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOtherGroupDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = owner!!.viewModel
        viewModel.group.observe(viewLifecycleOwner, onGroupChange)
        viewModel.joinStatus.observe(viewLifecycleOwner, onJoinStatusChange)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun setJoinButton(joinState: JOIN_STATE) {
        val group = group!!
        val button = binding.groupJoinButton
        button.setOnClickListener(null)
        button.isEnabled = false
        button.visibility = View.VISIBLE
        when (joinState) {
            JOIN_STATE.NOT_JOINED -> {
                if (group.isOpen) {
                    button.setText(if (group.isPrivate) R.string.peoplegroups_list_item_request_join_button else R.string.peoplegroups_list_item_join_button)
                    button.isEnabled = true
                    button.setOnClickListener { owner!!.viewModel.join() }
                } else {
                    button.visibility = View.GONE
                }
            }
            JOIN_STATE.JOINING -> button.setText(
                if (group.isPrivate) R.string.peoplegroups_list_item_sending_request_button else R.string.peoplegroups_list_item_joining_button
            )
            JOIN_STATE.PENDING_APPROVAL -> button.setText(R.string.peoplegroups_list_item_pending_approval_button)
            JOIN_STATE.JOINED -> {
                button.setText(R.string.peoplegroups_details_leave_button)
                button.isEnabled = true
                button.setOnClickListener { owner!!.viewModel.leave() }
            }
            JOIN_STATE.LEAVING -> button.setText(R.string.peoplegroups_details_leaving_button)
            else -> button.visibility = View.GONE
        }
    }

    companion object {
        fun newInstance(args: Bundle?): OtherGroupDetailFragment {
            val f = OtherGroupDetailFragment()
            f.arguments = args
            return f
        }
    }
}
