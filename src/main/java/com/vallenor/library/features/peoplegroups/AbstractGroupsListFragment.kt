package com.vallenor.library.features.peoplegroups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.vallenor.library.ChurchActivity
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.FragmentGroupsBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.view.NpaLinearLayoutManager
import com.vallenor.library.viewmodel.ChurchDependantViewModelFactory

/**
 * A list of groups of a people groups area, shown through a GroupsListAdapter; a tap opens the
 * group's screen. Subclasses give the adapter and fill it.
 */
abstract class AbstractGroupsListFragment : AbstractFragment<PeopleGroupsArea, ChurchActivity>() {

    private var _binding: FragmentGroupsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    val binding: FragmentGroupsBinding
        get() = _binding!!

    /**
     * Gives each row its UserGroupItemViewModel (kept in this fragment's store). Null until the
     * church is known.
     */
    var viewModelProvider: ViewModelProvider? = null
        private set

    /**
     * One adapter for the fragment's life: it follows the fragment's lifecycle from its creation.
     */
    protected val adapter: GroupsListAdapter by lazy { createAdapter() }

    protected abstract fun createAdapter(): GroupsListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGroupsBinding.inflate(inflater, container, false)
        binding.groupsList.layoutManager = NpaLinearLayoutManager(requireContext())
        binding.groupsList.adapter = adapter
        return binding.root
    }

    override fun onDestroyView() {
        binding.groupsList.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun notifyChurch(newChurch: Church?) {
        if (newChurch != null && viewModelProvider == null) {
            viewModelProvider = ViewModelProvider(this, ChurchDependantViewModelFactory(mApplication!!, newChurch))
        }
        super.notifyChurch(newChurch)
    }

    /**
     * Opens the group's screen (PeopleGroupsArea.activateEntry).
     */
    fun selectItem(group: PeopleGroup) {
        if (!isLiveFragment) return
        getArea()?.showEntry(owner!!, group)
    }
}
