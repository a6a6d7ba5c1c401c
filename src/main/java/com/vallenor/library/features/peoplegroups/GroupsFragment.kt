package com.vallenor.library.features.peoplegroups

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.vallenor.library.R
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.util.NetworkState

/**
 * The screen of a people groups area: the area's groups, each with its join button. The groups
 * are loaded when the area is shown; a failed load (also when nobody is signed in) is shown in an
 * error snackbar.
 */
class GroupsFragment : AbstractGroupsListFragment() {

    private var observedArea: PeopleGroupsArea? = null

    private val onGroupsChange = Observer<List<PeopleGroup>> { groups ->
        adapter.submitList(groups)
    }

    private val onNetworkStatusChange = Observer<NetworkState.Status> { status ->
        binding.progressBar.visibility = if (status == NetworkState.Status.RUNNING) View.VISIBLE else View.GONE
    }

    override fun createAdapter(): GroupsListAdapter = GroupsListAdapter(this, true)

    override fun restoreArea() {
        super.restoreArea()
        val area = getArea() ?: return
        if (area === observedArea || view == null) return

        observedArea?.let {
            it.entriesLiveData.removeObserver(onGroupsChange)
            it.networkStatusLiveData.removeObserver(onNetworkStatusChange)
        }
        observedArea = area
        area.entriesLiveData.observe(viewLifecycleOwner, onGroupsChange)
        area.networkStatusLiveData.observe(viewLifecycleOwner, onNetworkStatusChange)

        // The area answers FAILED without posting it when nobody is signed in, so the outcome is
        // read from the load itself.
        val load = area.loadInitialAsync()
        load.addListener({ onLoadFinished(load.get()) }, ContextCompat.getMainExecutor(requireContext()))
    }

    override fun onDestroyView() {
        observedArea = null
        super.onDestroyView()
    }

    private fun onLoadFinished(status: NetworkState.Status) {
        if (!isLiveFragment || view == null) return
        when (status) {
            NetworkState.Status.FAILED -> {
                binding.progressBar.visibility = View.GONE
                owner!!.showErrorSnackbar(
                    binding.root,
                    getString(R.string.peoplegroups_list_error_title),
                    if (THubManager.isLoggedIn) null else getString(R.string.peoplegroups_sign_in_required)
                )
            }
            NetworkState.Status.NO_CONNECTION -> owner!!.warningToast(R.string.warning_no_connection)
            else -> openRequestedGroup()
        }
    }

    /**
     * Opened from a join request notification before the groups were loaded (ChurchActivity):
     * the group opens now, on its requests.
     */
    private fun openRequestedGroup() {
        val arguments = arguments ?: return
        val group = getArea()?.getEntryById(arguments.getString(XTRA_PENDING_REQUEST_GROUP_ID) ?: return) ?: return
        val args = Bundle(arguments)
        arguments.remove(XTRA_PENDING_REQUEST_GROUP_ID)
        getArea()!!.showEntry(owner!!, group, args)
    }

    companion object {
        private const val XTRA_PENDING_REQUEST_GROUP_ID = "com.vallenor.peoplegroups.pendingrequests.GROUP_ID"

        fun newInstance(args: Bundle?): GroupsFragment {
            val f = GroupsFragment()
            f.arguments = args
            return f
        }
    }
}
