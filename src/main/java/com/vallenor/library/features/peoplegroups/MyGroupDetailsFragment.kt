package com.vallenor.library.features.peoplegroups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.FragmentGroupDetailBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.PeopleGroup

/**
 * A group the user is a member of: its name, members count, meeting and description, from the
 * group screen's UserGroupViewModel. OtherGroupDetailFragment adds the join button.
 */
open class MyGroupDetailsFragment : AbstractFragment<PeopleGroupsArea, PeopleGroupDetailsActivity>() {

    private var _binding: FragmentGroupDetailBinding? = null
    protected val binding get() = _binding!!

    private val onGroupChange = Observer<PeopleGroup?> { group ->
        if (group != null && _binding != null) showGroup(group)
    }

    protected open fun showGroup(group: PeopleGroup) {
        binding.groupTitle.text = group.title
        binding.groupMembersCount.text = getQuantityString(R.plurals.peoplegroups_list_item_members_count, group.membersCount)
        binding.groupMeeting.text = group.meetingString
        binding.groupMeeting.visibility = if (group.meetingString.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.groupDescription.text = group.description
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGroupDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        owner!!.viewModel.group.observe(viewLifecycleOwner, onGroupChange)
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
