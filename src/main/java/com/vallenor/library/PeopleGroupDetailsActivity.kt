/*
 * Shows one people group's details and, in its companion, renders the row of up to six member
 * avatars that other group screens also use. onCreate inflates the binding first, since setArea
 * later reads it; when the intent carries an entry id and the area is a PeopleGroupsArea, setArea
 * gets a view model keyed by church and group id and observes its group, error and network status.
 * Each new group or change in joined state replaces every fragment with the joined or non-joined
 * details fragment, which also starts the postponed enter transition. A leader arriving with a
 * matching pending-request extra gets the pending requests panel opened once.
 */
package com.vallenor.library

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.databinding.ActivityPeopleGroupDetailsBinding
import com.vallenor.library.databinding.IncludeGroupMemberListBinding
import com.vallenor.library.databinding.ListitemChatMemberBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.features.peoplegroups.MyGroupDetailsFragment
import com.vallenor.library.features.peoplegroups.OtherGroupDetailFragment
import com.vallenor.library.features.peoplegroups.UserGroupViewModel
import com.vallenor.library.features.peoplegroups.pendingrequest.PendingRequestsFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleAvatar
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.ColorUtil
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.NetworkState
import com.vallenor.library.util.ShareHelper
import com.vallenor.library.util.ThemeHelper
import com.vallenor.library.util.glide.AlphaTransformation
import com.vallenor.library.view.TextDrawable
import com.vallenor.library.viewmodel.UserGroupViewModelFactory

class PeopleGroupDetailsActivity : LibAbstractActivity<LibApplication>(), PendingRequestsFragment.SupportsPendingRequestPanel {

    private var _viewModel: UserGroupViewModel? = null
    /**
     * Throws if read before setArea assigned the view model or after onDestroy cleared it.
     */
    val viewModel: UserGroupViewModel
        get() = _viewModel!!

    private var userGroup: PeopleGroup? = null

    private var _binding: ActivityPeopleGroupDetailsBinding? = null
    private val binding: ActivityPeopleGroupDetailsBinding
        get() = _binding!!

    private var fragment: AbstractFragment<PeopleGroupsArea, PeopleGroupDetailsActivity>? = null

    /**
     * The observer is tied to the activity's lifecycle, so it is fine for it to touch fragments
     * from here.
     */
    @SuppressLint("FragmentLiveDataObserve")
    private val onPeopleGroupChange = Observer<PeopleGroup?> { groupBase: PeopleGroup? ->
        if (userGroup != null && groupBase != null && userGroup!!.id == groupBase.id && userGroup!!.isJoined == groupBase.isJoined) {
            return@Observer
        }
        userGroup = groupBase
        // A null group clears the cached group but leaves the current fragment in place.
        if (userGroup == null) {
            return@Observer
        }

        // Commits without back history, so every fragment is removed first; the enter transition
        // postponed in onCreate starts only once the first content fragment is committed.
        setContent(
            when (userGroup!!.joinState) {
                PeopleGroup.JOIN_STATE.JOINED -> MyGroupDetailsFragment.newInstance(intent.extras)
                else -> OtherGroupDetailFragment.newInstance(intent.extras)
            },
            addToBackHistory = false,
            afterCommit = { startPostponedEnterTransition() })
        // Opened from a join request notification (ChurchActivity): a leader sees the requests
        if (userGroup!!.amILeader && intent.getStringExtra(XTRA_PENDING_REQUEST_GROUP_ID) == userGroup!!.id) {
            // Removing the extra keeps later group emissions, such as a change in join state, from
            // reopening the panel.
            intent.removeExtra(XTRA_PENDING_REQUEST_GROUP_ID)
            showPendingRequests()
        }
    }

    @SuppressLint("FragmentLiveDataObserve")
    private val onErrorResultChange = Observer<ErrorResult> { error: ErrorResult ->
        showErrorSnackbar(
            rootLayout,
            error.cause,
            error.message
        )
    }

    @SuppressLint("FragmentLiveDataObserve")
    private val onNetworkStateChange = Observer<NetworkState.Status> { networkStatus: NetworkState.Status ->
        binding.waitSpinnerProgressBar.root.visibility = when (networkStatus) {
            NetworkState.Status.RUNNING -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun finish() {
        // Set before super.finish so the exit slides down, mirroring the slide-in from the bottom
        // set in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom)
        super.finish()
    }

    fun inviteFriends() {
        // Needs a group to have arrived from the view model already; userGroup is null before
        // that.
        val subject = getString(R.string.peoplegroups_invite_subject, userGroup!!.title)
        val text = getString(
            R.string.peoplegroups_invite_message_text,
            userGroup!!.title,
            DeviceUtil.getPlayStoreAppUrl(packageName)
        )
        ShareHelper(this, subject, text).share()
    }

    /** Opens the panel of the group's pending join requests over the group. */
    fun showPendingRequests() {
        // Added over the current content rather than replacing it, and not put on the back stack;
        // back presses reach it through PendingRequestsFragment.onBackPressed instead.
        supportFragmentManager.beginTransaction()
            .add(R.id.content, PendingRequestsFragment.newInstance(intent.extras))
            .commit()
    }

    override fun onBackPressed() {
        // The panel gets the back press first, then the content fragment, and only then does the
        // activity finish.
        if (PendingRequestsFragment.onBackPressed()) return
        if (fragment?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold)
        postponeEnterTransition()

        _binding = ActivityPeopleGroupDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onDestroy() {
        // Clearing both makes the binding and viewModel getters throw after destruction.
        _binding = null
        _viewModel = null
        super.onDestroy()
    }

    fun retrieveViewModel(
        church: Church,
        groupId: String
    ): UserGroupViewModel {
        // ViewModelProvider returns the existing instance for this activity if there is one, so
        // the factory's church and group id only matter when it is first created.
        return ViewModelProvider(
            this,
            UserGroupViewModelFactory(
                mApplication!!,
                church,
                groupId
            )
        )[UserGroupViewModel::class.java]

    }

    override fun setArea(newArea: AbstractArea) {
        super.setArea(newArea)
        // Without the entry id or outside a PeopleGroupsArea no observers are attached, but the
        // spinner is still set up below; church must be non-null here.
        if (intent.hasExtra("com.vallenor.XTRA_ENTRY_ID") && area is PeopleGroupsArea) {
            _viewModel = retrieveViewModel(
                church!!,
                intent.getStringExtra("com.vallenor.XTRA_ENTRY_ID")!!
            )
            viewModel.group.observe(this, onPeopleGroupChange)
            viewModel.error.observe(this, onErrorResultChange)
            viewModel.networkStatus.observe(this, onNetworkStateChange)
        }
        setupSpinner(binding.waitSpinnerLayout)
    }

    override fun setChurchUI() {
        super.setChurchUI()
        themeHelper.setProgressBarTheme(binding.waitSpinnerProgressBar.root)
    }

    fun setContent(
        fragment: AbstractFragment<PeopleGroupsArea, PeopleGroupDetailsActivity>,
        addToBackHistory: Boolean,
        afterCommit: Runnable? = null
    ) {
        // Kept so onBackPressed can delegate to the current content fragment.
        this.fragment = fragment
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Remove all existing fragments
        if (!addToBackHistory) {
            // Removes every fragment, including an open pending requests panel.
            for (child in fm.fragments) {
                ft.remove(child)
            }
        }
        if (addToBackHistory) {
            // Enter, exit and pop-exit animations are set; pop-enter is 0, so the screen
            // underneath reappears without animation.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, 0, R.anim.slide_out_right)
                .add(R.id.content, fragment)
                .addToBackStack(null)
        } else {
            ft.replace(R.id.content, fragment)
        }
        if (afterCommit != null)
            // Runs after this transaction is applied, which is how the caller in the group
            // observer starts the postponed transition.
            ft.runOnCommit(afterCommit)
        ft.commit()
    }

    companion object {
        private val TAG = PeopleGroupDetailsActivity::class.java.simpleName
        private const val DEBUG = false
        private const val XTRA_PENDING_REQUEST_GROUP_ID = "com.vallenor.peoplegroups.pendingrequests.GROUP_ID"

        /**
         * Shared by every avatar load; each load with an opacity other than 1 replaces it with a
         * new transformation.
         */
        private lateinit var offlineAvatarAlphaTransformation: AlphaTransformation
        /**
         * Zero saturation turns offline avatars grey; built once on first use and shared by every
         * avatar view.
         */
        private val offlineAvatarGrayscaleFilter: ColorMatrixColorFilter by lazy {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            ColorMatrixColorFilter(matrix)
        }

        private fun showOnlineAvatar(
            fragment: Fragment,
            binding: ListitemChatMemberBinding,
            member: PeopleGroupMember,
            size: Float
        ) {
            // Offline members are drawn at 0.4 opacity and in greyscale with the online dot
            // hidden; online members get full opacity and no filter.
            binding.member.visibility = View.VISIBLE
            displayAvatar(
                fragment,
                binding.avatar,
                member,
                size,
                if (member.isOnline) 1.0f else 0.4f
            )
            if (member.isOnline) {
                binding.online.visibility = View.VISIBLE
                binding.avatar.colorFilter = null
            } else {
                binding.online.visibility = View.GONE
                binding.avatar.colorFilter = offlineAvatarGrayscaleFilter
            }
        }

        fun displayAvatar(fragment: Fragment, img: ImageView, member: PeopleAvatar, boxSizeDip: Float, opacity: Float = 1f) {
            // The tag joins user id and opacity, e.g. "u1::1.0" or "u1::0.4", so a view is
            // reloaded only when its member or online state changes.
            val tag = member.peopleUserId + "::" + opacity
            if (img.tag != tag) {
                img.tag = tag
                // Shown when the image fails to load: initials at 0.45 of the box size on the
                // avatar colour with alpha forced to 1, white when there is no avatar colour.
                val errorDrawable = TextDrawable(
                    member.nameInitials,
                    ThemeHelper.dipToPixels(0.45f * boxSizeDip),
                    ThemeHelper.dipToPixels(boxSizeDip).toInt(),
                    Typeface.SANS_SERIF,
                    member.complementatyAvatarColor,
                    ColorUtil.setAlpha(member.avatarColor ?: Color.WHITE, 1f)
                )
                Glide
                    .with(fragment)
                    .load(member.avatar)
                    .error(errorDrawable)
                    .centerCrop()
                    .let {
                        // Full opacity skips the alpha transformation entirely.
                        if (opacity == 1f) it
                        else {
                            offlineAvatarAlphaTransformation = AlphaTransformation(fragment.requireContext(), opacity)
                            it.transform(offlineAvatarAlphaTransformation)
                        }
                    }
                    .into(img)
            }
        }

        fun fillLivestreamMembersList(
            fragment: Fragment,
            binding: IncludeGroupMemberListBinding,
            members: List<PeopleGroupMember>,
            imageSize: Float = 32f
        ) {
            genericFillMembersList(fragment, binding, members, members.size, imageSize)
        }

        fun fillMembersList(
            fragment: Fragment,
            binding: IncludeGroupMemberListBinding,
            group: PeopleGroup,
            imageSize: Float = 32f
        ) {
            // A private group the user has not joined shows only its leaders, yet the count below
            // still uses every member.
            val members = if (!group.isPrivate || group.isJoined) group.orderedByOnlineMembers else group.orderedByOnlineLeaders
            genericFillMembersList(fragment, binding, members, group.members.size, imageSize)
        }

        fun genericFillMembersList(
            fragment: Fragment,
            binding: IncludeGroupMemberListBinding,
            members: List<PeopleGroupMember>,
            totalMembersCount: Int,
            imageSize: Float = 32f
        ) {
            // Exactly six slots; every loop below is bounded by this array.
            val imageBindings = arrayOf<ListitemChatMemberBinding>(
                binding.avatar1, binding.avatar2, binding.avatar3, binding.avatar4, binding.avatar5, binding.avatar6
            )

            val fullSize = 6
            var lastPos = 0

            // Scale factor from the layout's avatar height to the requested image size
            val ratio = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSize, Resources.getSystem().displayMetrics).toInt().toFloat() / imageBindings[0].root.layoutParams.height

            for (pos in 0 until fullSize) {
                val imageBinding = imageBindings[pos]
                imageBinding.root.layoutParams.height = (imageBinding.root.layoutParams.height * ratio).toInt()
                imageBinding.root.layoutParams.width = (imageBinding.root.layoutParams.width * ratio).toInt()

                imageBinding.online.layoutParams.height = (imageBinding.online.layoutParams.height * ratio).toInt()
                imageBinding.online.layoutParams.width = (imageBinding.online.layoutParams.width * ratio).toInt()

                (imageBinding.root.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    this.leftMargin = (this.leftMargin * ratio).toInt()
                }
            }

            binding.avatarEllipsisShadow.layoutParams.height = (binding.avatarEllipsisShadow.layoutParams.height * ratio).toInt()
            binding.avatarEllipsisShadow.layoutParams.width = (binding.avatarEllipsisShadow.layoutParams.width * ratio).toInt()

            (binding.avatarEllipsisShadow.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                this.leftMargin = (this.leftMargin * ratio).toInt()
            }

            binding.avatarEllipsisCount.layoutParams.height = binding.avatarEllipsisShadow.layoutParams.height
            binding.avatarEllipsisCount.layoutParams.width = binding.avatarEllipsisShadow.layoutParams.width
            // setTextSize takes sp, so the default 32f gives 12.8sp.
            binding.avatarEllipsisCount.setTextSize(imageSize / 2.5f)

            // Fills slots in list order, stopping at six or at the end of the members list.
            for (pos in 0 until minOf(members.size, fullSize)) {
                val imageBinding = imageBindings[pos]
                showOnlineAvatar(fragment, imageBinding, members[pos], imageSize)
                lastPos = pos + 1
                if (lastPos >= fullSize) break
            }

            // Only when all six slots are filled; e.g. 10 members gives "+5" and exactly 6 gives
            // "+1", with the badge aligned left to the view with id avatar_5.
            if (lastPos > (fullSize - 1) && lastPos <= totalMembersCount) {
                val fLayoutParams = binding.avatarEllipsisShadow.layoutParams
                (fLayoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_LEFT, R.id.avatar_5)
                binding.avatarEllipsisShadow.layoutParams = fLayoutParams
                binding.avatarEllipsisCount.text = "+" + (totalMembersCount - lastPos + 1)
                binding.avatarEllipsisShadow.visibility = View.VISIBLE
                binding.avatarEllipsisCount.visibility = View.VISIBLE
            } else {
                binding.avatarEllipsisShadow.visibility = View.GONE
                binding.avatarEllipsisCount.visibility = View.GONE
            }
            // Hides the slots left empty; e.g. 2 members hide slots 3 to 6.
            while (lastPos < fullSize) {
                val imageBinding = imageBindings[lastPos]
                imageBinding.member.visibility = View.GONE
                lastPos++
            }
        }
    }
}
