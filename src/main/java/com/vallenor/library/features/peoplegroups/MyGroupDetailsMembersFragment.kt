/*
 * Shows a people group's members in a three-column grid that a text box can filter, and lets a
 * group leader open a bottom sheet for one member to remove them or change their leader status.
 * Setup happens in two stages: onCreateView inflates the views, grid and hidden sheet, then
 * notifyChurch, once a church is known and the view exists, takes the activity's view model,
 * themes the buttons and starts observing the group. Each group update rebuilds or refreshes the
 * list adapter. Actions go through a confirmation dialog and then observe the view model's status
 * and member LiveData until the request settles. The sheet is swapped between members by hiding it
 * and re-expanding it from its state callback.
 */
package com.vallenor.library.features.peoplegroups

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.FragmentGroupMyDetailMembersBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.common.SharedBlockedUsersViewModel
import com.vallenor.library.features.peoplegroups.pendingrequest.PendingRequestsFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.NetworkState
import com.vallenor.library.util.ThemeHelper
import com.vallenor.library.view.recyclerView.GridSpacingOuterItemDecorator
import com.vallenor.library.view.recyclerView.NpaGridLayoutManager
import com.vallenor.library.viewmodel.ChurchDependantViewModelFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MyGroupDetailsMembersFragment : AbstractFragment<PeopleGroupsArea, PeopleGroupDetailsActivity>() {

    /**
     * Backing field for binding; it is non-null only between onCreateView and onDestroyView, so
     * binding throws outside that window.
     */
    private var _binding: FragmentGroupMyDetailMembersBinding? = null
    private val binding get() = _binding!!

    /**
     * Set in notifyChurch from the application's view model store, so the instance is shared
     * beyond this fragment; blockedUserViewModel throws if read before a non-null church has
     * arrived.
     */
    private var _blockedUserViewModel: SharedBlockedUsersViewModel? = null
    private val blockedUserViewModel get() = _blockedUserViewModel!!

    private var blockedUsersList : List<String> = listOf()

    /**
     * One spinner drawable is shared by the remove and toggle-leader buttons; it is created on
     * first use and needs owner to be set by then.
     */
    private val loadAnimation : AnimatedVectorDrawableCompat by lazy { createLoadAnimation() }

    private fun createLoadAnimation() : AnimatedVectorDrawableCompat {
        return AnimatedVectorDrawableCompat.create(owner!!, R.drawable.avd_loading)!!.apply {
            registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {})
        }
    }

    /**
     * Assigned in onCreateView; onBackPressed and selectMember must not run before that.
     */
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<ConstraintLayout>
    private lateinit var recycler : RecyclerView
    lateinit var viewModel: UserGroupViewModel
    private var group: PeopleGroup? = null
    /**
     * Created on the first non-null group and reused afterwards, so the leader flag passed at
     * creation is not refreshed by later updates.
     */
    internal var membersAdapter : MyGroupDetailsMembersListAdapter? = null

    /**
     * Member the bottom sheet is showing; null when the sheet is closed or closing for good.
     */
    private var selectedMember : PeopleGroupMember? = null

    // When set, the bottom sheet is expanded again as soon as it has been hidden
    private var reboundBottomSheet = false

    /**
     * Runs for each value of viewModel.group; a null group is stored but changes nothing in the
     * list.
     */
    private val onGroupChange = Observer<PeopleGroup?> { group: PeopleGroup? ->
        this.group = group
        if (group != null) {
            // First group: build the adapter with the members ordered by leader; later groups only
            // replace its data.
            if (membersAdapter == null) {
                membersAdapter = MyGroupDetailsMembersListAdapter(this@MyGroupDetailsMembersFragment, group.orderedByLeaderMembers, group.amILeader)
            } else {
                membersAdapter!!.updateDataSet(group.orderedByLeaderMembers)
            }

            // Attaching the adapter only once keeps the grid's scroll state across group updates.
            if (recycler.adapter == null) {
                recycler.adapter = membersAdapter
            }

            // Each keystroke in the search box is passed to the adapter's filter, which narrows
            // the grid to matching members.
            binding.searchBoxInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    membersAdapter!!.filter.filter(s)
                }
            })
        }
    }

    /**
     * Work is done only for a non-null church while the view exists; if the view is gone, nothing
     * is wired and viewModel stays unset.
     */
    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)

        if (newChurch != null) {
            _binding?.let {
                viewModel = owner!!.viewModel
                val factory = ChurchDependantViewModelFactory(mApplication!!, getChurch()!!)
                // The factory is built from the current church, and the view model comes from the
                // application's store, so the blocked-user list is fetched again each time this
                // runs.
                _blockedUserViewModel = ViewModelProvider(mApplication!!.viewModelStore, factory)
                    .get(SharedBlockedUsersViewModel::class.java)
                    .apply { retreiveBlockedUsers() }

                it.removeMemberButton.run {
                    owner!!.themeHelper.setChurchButtonTheme(this)
                }

                it.toggleLeaderButton.run {
                    owner!!.themeHelper.setChurchButtonInverseTheme(this)
                }

                // Bound to viewLifecycleOwner, so the observer is dropped when the view is
                // destroyed.
                viewModel.group.observe(viewLifecycleOwner, onGroupChange)

                binding.swipeRefresh.run {
                    setColorSchemeColors(newChurch.themeColor)
                    // The spinner is stopped at once rather than when the reload ends;
                    // refreshGroup's result reaches the grid through the group observer.
                    setOnRefreshListener {
                        PendingRequestsFragment.hidePendingRequests()
                        isRefreshing = false
                        viewModel.refreshGroup()
                    }
                }
            }
        }
    }

    /**
     * Back closes one layer at a time: first the member sheet, then the search box, and only then
     * falls through to the default handling.
     */
    override fun onBackPressed(): Boolean {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            selectedMember = null
            // Clearing the rebound flag keeps the sheet callback from expanding the sheet again
            // once it is hidden.
            reboundBottomSheet = false
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            return true
        } else if(_binding?.searchBox?.visibility == View.VISIBLE) {
            hideSearchBox()
            return true
        }

        return super.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGroupMyDetailMembersBinding.inflate(inflater, container, false)

        binding.toolbar.setNavigationOnClickListener { owner!!.onBackPressed() }

        binding.searchButton.setOnClickListener {
            revealSearchInput()
        }

        // Three columns with an 8 dp outer and inner gap; clipChildren is off so children may draw
        // past their cell bounds.
        recycler = binding.membersList.apply {
            clipChildren = false
            layoutManager = NpaGridLayoutManager(owner!!, 3, RecyclerView.VERTICAL, false)
            addItemDecoration(GridSpacingOuterItemDecorator(3, ThemeHelper.dipToPixels(8f).toInt()))
        }

        // The sheet starts hidden and opens only through selectMember; the callback handles
        // re-opening and deselection.
        bottomSheetBehavior  = BottomSheetBehavior.from(binding.bottomSheetMemberDetail).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(bottomSheetMemberCallback)
        }

        return binding.root
    }

    /**
     * Drops the binding so the destroyed view hierarchy is not kept; the callbacks below that use
     * binding must not fire after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Registers two one-shot observers before starting the request, so both see its updates;
     * either can end with a success snackbar and a closed sheet.
     */
    private fun removeMember(member: PeopleGroupMember) {
        // RUNNING swaps the button to a spinning "removing" state; any other status ends the
        // request and removes this observer.
        viewModel.memberNetworkStatus.observe(viewLifecycleOwner, object : Observer<NetworkState.Status?> {
            override fun onChanged(status: NetworkState.Status?) {
                if(status != null) {
                    when(status) {
                        NetworkState.Status.RUNNING -> {
                            binding.removeMemberButton.run {
                                setText(R.string.peoplegroups_details_members_removing_member_button)
                                setIcon(loadAnimation)
                            }

                            loadAnimation.start()
                        }

                        else -> {
                            // Removing the observer here makes it handle exactly one request; a
                            // later removal registers a fresh one.
                            viewModel.memberNetworkStatus.removeObserver(this)

                            loadAnimation.stop()
                            binding.removeMemberButton.run {
                                setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_remove, null))
                                setText(R.string.peoplegroups_details_members_remove_member_button)
                            }

                            // Success is judged by whether the stored group still lists someone
                            // with this member's user id; if they are still listed, the sheet
                            // stays open with the button reset.
                            val stillInGroup = this@MyGroupDetailsMembersFragment.group!!.members.any { it.peopleUserId == member.peopleUserId  }

                            if (!stillInGroup) {
                                owner!!.showSnackBar(
                                    getString(R.string.peoplegroups_details_members_remove_member_success_title),
                                    getString(R.string.peoplegroups_details_members_remove_member_success_message, member.fullName, group!!.title))

                                selectMember(null)
                            }
                        }
                    }
                }
            }
        })

        // Null values are skipped; the first non-null member ends this observer and is cleared
        // with resetMember so a later request does not see it.
        viewModel.member.observe(viewLifecycleOwner, object : Observer<PeopleGroupMember?> {
            override fun onChanged(newMember: PeopleGroupMember?) {
                if(newMember != null) {
                    viewModel.member.removeObserver(this)
                    viewModel.resetMember()
                    // NO_MEMBER is taken as the member having been removed.
                    if(newMember == PeopleGroupMember.NO_MEMBER) {
                        owner!!.showSnackBar(
                            getString(R.string.peoplegroups_details_members_remove_member_success_title),
                            getString(R.string.peoplegroups_details_members_remove_member_success_message, member.fullName, group!!.title))

                        selectMember(null)
                    }
                }
            }
        })

        // Called last so that both observers are in place before any status or member value is
        // posted.
        viewModel.removeMember(member)
    }

    /**
     * Makes the box visible and slides its left margin from the search button's x position to 0
     * over 300 ms; the keyboard is focused on the field only when the slide ends.
     */
    private fun revealSearchInput() {
        binding.searchBox.visibility = View.VISIBLE
        val animator = ValueAnimator.ofInt(binding.searchButton.left, 0).apply {
            addUpdateListener {
                val layoutParams = binding.searchBox.layoutParams as RelativeLayout.LayoutParams
                layoutParams.leftMargin = it.animatedValue as Int
                binding.searchBox.layoutParams = layoutParams
            }

            duration = 300
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    binding.searchBox.alpha = 1F
                }

                override fun onAnimationEnd(animation: Animator) {
                    DeviceUtil.focusEditText(binding.searchBox.editText, owner)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        animator.start()
    }

    /**
     * Reverse of revealSearchInput: over 250 ms the margin grows from 0 to the search button's x
     * position, then the box is set to GONE.
     */
    private fun hideSearchBox() {
        with(ValueAnimator.ofInt(0, binding.searchButton.left)) {
            addUpdateListener {
                val layoutParams = binding.searchBox.layoutParams as RelativeLayout.LayoutParams
                layoutParams.leftMargin = it.animatedValue as Int
                binding.searchBox.layoutParams = layoutParams
                // Alpha falls as the margin grows: at a margin of 500 px it is 250 / 500 = 0.5.
                binding.searchBox.alpha = 250F / (it.animatedValue as Int)
            }

            duration = 250
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    binding.searchBox.visibility = View.GONE
                }

                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })

            // The keyboard is hidden before the slide begins, not after it.
            DeviceUtil.hideSoftKeyboard(binding.searchBox.editText, owner)
            start()
        }
    }

    /**
     * wasLeader is read before the request, so later UI choices compare the old leader state with
     * the one in the returned member.
     */
    private fun toggleLeader(member: PeopleGroupMember) {
        val wasLeader = group!!.isLeader(member)
        // RUNNING shows a "making leader" or "removing as leader" label with the spinner; any
        // other status ends the observation.
        viewModel.memberNetworkStatus.observe(viewLifecycleOwner, object : Observer<NetworkState.Status?> {
            override fun onChanged(status: NetworkState.Status?) {
                if(status != null) {
                    when(status) {
                        NetworkState.Status.RUNNING -> {
                            binding.toggleLeaderButton.run {
                                setText(
                                    if(wasLeader)
                                        R.string.peoplegroups_details_members_removing_as_leader_button
                                    else
                                        R.string.peoplegroups_details_members_making_leader_button
                                )

                                setIcon(loadAnimation)
                            }

                            loadAnimation.start()
                        }
                        else -> {
                            viewModel.memberNetworkStatus.removeObserver(this)

                            loadAnimation.stop()
                            // The icon is cleared and the label is the one before the request;
                            // selectMember sets it again when the leader state has changed.
                            binding.toggleLeaderButton.setIcon(null)
                            binding.toggleLeaderButton.setText(
                                if(wasLeader)
                                    R.string.peoplegroups_details_members_remove_as_leader_button
                                else
                                    R.string.peoplegroups_details_members_make_leader_button
                            )
                        }
                    }
                }
            }
        })

        viewModel.member.observe(viewLifecycleOwner, object : Observer<PeopleGroupMember?> {
            override fun onChanged(newMember: PeopleGroupMember?) {
                if(newMember != null) {
                    viewModel.member.removeObserver(this)
                    viewModel.resetMember()
                    // The leader state is read from the currently stored group, which the group
                    // observer may already have replaced with the updated one.
                    val isLeader = group!!.isLeader(newMember)

                    if(wasLeader) {
                        if(!isLeader) {
                            owner!!.showSnackBar(
                                getString(R.string.peoplegroups_details_members_remove_as_leader_success_title),
                                getString(R.string.peoplegroups_details_members_remove_as_leader_success_message, member.fullName, group?.title))
                        }
                    } else {
                        if(isLeader) {
                            owner!!.showSnackBar(
                                getString(R.string.peoplegroups_details_members_make_leader_success_title),
                                getString(R.string.peoplegroups_details_members_make_leader_success_message, member.fullName, group?.title))
                        }
                    }

                    // Clearing selectedMember first makes selectMember treat the same person as a
                    // new pick, so the sheet is rebound with labels for the new leader state; if
                    // nothing changed, the sheet stays as it is.
                    if(wasLeader != isLeader) {
                        selectedMember = null
                        selectMember(newMember)
                    }
                }
            }
        })

        viewModel.toggleLeader(member)
    }

    /**
     * Passes the request to the host activity.
     */
    fun inviteFriends() {
        owner!!.inviteFriends()
    }

    /**
     * Opens, switches or closes the member sheet. Picking a member other than the current one
     * opens the sheet for them; null or the current member closes it.
     */
    fun selectMember(member: PeopleGroupMember?) {
        // Only leaders can act on members; while no group has arrived yet, the check is skipped.
        if (group != null && !group!!.amILeader)
            return

        if(member != null && selectedMember != member) {
            selectedMember = member
            // The search box is slid away whenever a new member is picked, even if it is already
            // gone.
            hideSearchBox()

            // If the sheet is open, it is hidden with the rebound flag set, and
            // bottomSheetMemberCallback expands it again once it is hidden. Example: from member A
            // to member B, the sheet goes hidden, then expanded, now showing B.
            if(bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
                reboundBottomSheet = true
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            } else
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

                // Only the EXPANDED assignment belongs to the else above; the binding from here on
                // runs in both cases, so the sheet content is for the new member before it
                // reappears.
                binding.selectedName.text = member.fullName
                PeopleGroupDetailsActivity.displayAvatar(this@MyGroupDetailsMembersFragment, binding.selectedAvatar, member, 64F)
                // The click listener is replaced on each selection, so the dialog always names the
                // member currently shown.
                binding.removeMemberButton.setOnClickListener {
                    with(
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.peoplegroups_confirm_dialog_title)
                            .setMessage(
                                getString(
                                    R.string.peoplegroups_details_members_remove_member_dialog_message,
                                    member.fullName,
                                    group!!.title
                                )
                            )
                            .setNegativeButton(R.string.cancel) { _, _ -> }
                            .setPositiveButton("Yes, Remove") { _, _ -> removeMember(member) }) {
                        owner!!.showDialog(this)
                    }
                }

                // Button label and dialog text follow the member's leader state at the moment of
                // selection; toggleLeader reselects the member when that state changes.
                val wasLeader = group!!.isLeader(member)
                binding.toggleLeaderButton.setText(
                    if(wasLeader)
                        R.string.peoplegroups_details_members_remove_as_leader_button
                    else
                        R.string.peoplegroups_details_members_make_leader_button
                )

                binding.toggleLeaderButton.setOnClickListener {
                    val message : String
                    if(wasLeader)
                        message = getString(R.string.peoplegroups_details_members_remove_as_leader_dialog_message, member.fullName, group!!.title)
                    else
                        message = getString(R.string.peoplegroups_details_members_make_leader_dialog_message, member.fullName, group!!.title)

                    val buttonText =
                        if(wasLeader) R.string.peoplegroups_details_members_remove_as_leader_dialog_confirm_button
                        else R.string.peoplegroups_details_members_make_leader_dialog_confirm_button

                    with(
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.peoplegroups_confirm_dialog_title)
                            .setMessage(message)
                            .setNegativeButton(R.string.cancel) { _, _ -> }
                            .setPositiveButton(buttonText) { _, _ -> toggleLeader(member) }) {
                        owner!!.showDialog(this)
                    }
                }
            } else {
                // Closing for good: the flag is cleared so the hide is not turned back into an
                // expand.
                selectedMember = null
                reboundBottomSheet = false
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }


    /**
     * Turns every hide into either a re-expand, when a member switch is in progress, or a
     * deselection, as when the user swipes the sheet away.
     */
    private val bottomSheetMemberCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if(newState == BottomSheetBehavior.STATE_HIDDEN) {
                if(reboundBottomSheet){
                    // The flag is cleared before expanding so that only one hide/expand cycle
                    // happens per switch.
                    reboundBottomSheet = false
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else
                    selectedMember = null
            }
        }
    }

    companion object {
        private val TAG = MyGroupDetailsMembersFragment::class.java.simpleName
        private const val DEBUG = false

        /**
         * Stores the given bundle, which may be null, as the fragment's arguments.
         */
        fun newInstance(args: Bundle?) : MyGroupDetailsMembersFragment = MyGroupDetailsMembersFragment().apply {
            arguments = args
        }
    }
}
