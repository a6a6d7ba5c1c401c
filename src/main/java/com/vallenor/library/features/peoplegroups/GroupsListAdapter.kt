/*
 * Feeds a RecyclerView with group cards, each bound to a per-group UserGroupItemViewModel that it
 * observes through LiveData. Each view holder is its own LifecycleOwner. It sits at CREATED after
 * construction, moves to RESUMED when its view attaches to the window, and drops back to CREATED
 * when the view detaches, so its observers only receive values while the row is on screen. An
 * observer on the fragment's lifecycle repeats those moves for on-screen rows when the fragment
 * starts or stops, and marks attached rows DESTROYED when the fragment is destroyed. Binding drops
 * the previous view model's observers, subscribes to the new one and hands it the item; the group
 * observer then draws the card.
 */
package com.vallenor.library.features.peoplegroups

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.R
import com.vallenor.library.databinding.ListitemGroupBinding
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.view.recyclerView.BindableViewHolder

/**
 * Items arrive through ListAdapter and are diffed with DIFF_CALLBACK; showJoinButton decides for
 * every row whether the join button and its error and join-status observers are used at all.
 */
class GroupsListAdapter(val fragment: AbstractGroupsListFragment, val showJoinButton: Boolean) : ListAdapter<PeopleGroup, GroupsListAdapter.GroupViewHolder>(
    DIFF_CALLBACK
) {
    /**
     * Highest position that has run the entry animation; starting at -1 lets position 0 animate on
     * the first bind.
     */
    private var lastPosition = -1

    /**
     * RecyclerView to which this Adapter is attached to.
     */
    private var recyclerView: RecyclerView? = null
    override fun onBindViewHolder(viewHolder: GroupViewHolder, position: Int) {
        getItem(position)?.let { viewHolder.bindItem(it) }
        setAnimation(viewHolder.itemView, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val groupBinding = ListitemGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return GroupViewHolder(groupBinding)
    }

    /**
     * Moving the holder to RESUMED lets its LiveData observers start receiving values.
     */
    override fun onViewAttachedToWindow(viewHolder: GroupViewHolder) {
        super.onViewAttachedToWindow(viewHolder)
        viewHolder.onStart()
    }

    /**
     * Dropping to CREATED stops off-screen rows from reacting to view model updates; any entry
     * animation still running on the view is also cancelled.
     */
    override fun onViewDetachedFromWindow(viewHolder: GroupViewHolder) {
        super.onViewDetachedFromWindow(viewHolder)
        viewHolder.onStop()
        viewHolder.clearAnimation()
    }

    /**
     * Animates a row only when its position is beyond every position animated before. Example: the
     * first layout binds 0 to 5, each animates and lastPosition ends at 5; scrolling back rebinds
     * 3, and 3 > 5 is false, so it appears without animation.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, R.anim.item_animation_fall_down)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    /**
     * Adds three String.hashCode values weighted 17, 37 and 71 in Int arithmetic, which wraps on
     * overflow, then widens the sum to Long. For "abcd": "ab" gives 3105, "cd" gives 3169 and
     * "abcd" gives 2987074, so 52785 + 117253 + 212082254 = 212252292. With an odd length the
     * second half is longer ("abc" splits into "a" and "bc"); an empty id gives 0.
     */
    override fun getItemId(position: Int): Long {
        // Combines the hashes of both halves and of the whole group id
        val groupID = getItem(position).id
        val firstHalfHash = groupID.substring(0, groupID.length / 2).hashCode() * 17
        val secondHalfHash = groupID.substring(groupID.length / 2, groupID.length).hashCode() * 37
        val wholeHash = groupID.hashCode() * 71
        val id = firstHalfHash + secondHalfHash + wholeHash

        return id.toLong()

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The lifecycle callbacks below reach on-screen holders through this reference; while the
        // adapter is detached it is null and those callbacks do nothing.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    init {
        // Subscribes to Fragment's lifecycle
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {

                // View holders could end up in the RecycledViewPool even if it's owner
                // Fragment's view is destroyed.

                // Sends onDestroy() event for each view holder to mark LifecycleRegistry as
                // "DESTROYED". In this case the view holders will never be used again.
                recyclerView?.let { recyclerView ->
                    for (i in 0 until recyclerView.childCount) {
                        // Only views currently attached as children are visited, so holders
                        // already in the recycled pool get no onDestroy from this loop.
                        val view = recyclerView.getChildAt(i)
                        if (view != null) {
                            ((recyclerView.getChildViewHolder(view) as GroupViewHolder)).onDestroy()
                        }
                    }
                }

            }

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            override fun onStart(owner: LifecycleOwner) {
                // Rows that stayed attached while the fragment was stopped get no new attach
                // callback, so the visible range is restarted here. Only a LinearLayoutManager
                // supplies that range; with any other layout manager, rows stay at CREATED.
                recyclerView?.let { recyclerView ->
                    if (recyclerView.layoutManager is LinearLayoutManager) {
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        // Both finders return RecyclerView.NO_POSITION (-1) when nothing is
                        // visible, which the check below turns into no loop.
                        // findViewHolderForAdapterPosition can return null, hence the safe call.
                        val startPosition = layoutManager.findFirstVisibleItemPosition()
                        val endPosition = layoutManager.findLastVisibleItemPosition()
                        if ((startPosition >= 0) && (startPosition <= endPosition) && (startPosition <= endPosition)) {
                            for (i in startPosition..endPosition) {
                                (recyclerView.findViewHolderForAdapterPosition(i) as GroupViewHolder?)?.onStart()
                            }
                        }
                    }
                }
            }

            // Moves every attached row to CREATED, pausing its observers until the fragment starts
            // again or the row is reattached.
            override fun onStop(owner: LifecycleOwner) {

                recyclerView?.let { recyclerView ->
                    for (i in 0 until recyclerView.childCount) {
                        val view = recyclerView.getChildAt(i)
                        if (view != null) {
                            (recyclerView.getChildViewHolder(view) as GroupViewHolder).onStop()
                        }
                    }
                }
            }

        })
    }

    /**
     * Being inner gives each row access to the adapter's fragment and showJoinButton. As its own
     * LifecycleOwner the holder ties every view model observer to itself, so a recycled holder can
     * drop the previous group's observers without touching other rows.
     */
    inner class GroupViewHolder(val binding: ListitemGroupBinding) : BindableViewHolder<PeopleGroup>(binding.root), View.OnClickListener, LifecycleOwner {
        @Suppress("PropertyName") private var _group: PeopleGroup? = null
        private var groupViewModel: UserGroupItemViewModel? = null
        /**
         * Built only on first use, when a JOINING state is shown or the join button is tapped,
         * then reused by this holder.
         */
        private val loadAnimation: AnimatedVectorDrawableCompat by lazy {
            createLoadAnimation()
        }

        private val lifecycleRegistry = LifecycleRegistry(this)

        init {
            lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

        override val lifecycle: Lifecycle
            get() = lifecycleRegistry

        /**
         * Throws a NullPointerException if read before bindItem has stored an item.
         */
        val group: PeopleGroup
            get() = _group!!

        override fun bindItem(item: PeopleGroup) {
            this._group = item
            // Drops the observers of the previous bind, so only the group bound now drives the row.
            groupViewModel?.error?.removeObservers(this)
            groupViewModel?.joinStatus?.removeObservers(this)
            groupViewModel?.group?.removeObservers(this)

            try {
                // ViewModelProvider returns the instance already stored under an equal key, so
                // rebinding a group whose name maps to the same key reuses its view model. A null
                // provider throws and ends in the catch below.
                groupViewModel = fragment.viewModelProvider!![UserGroupItemViewModel.getViewModelInstanceName(group), UserGroupItemViewModel::class.java]

                if (showJoinButton) {
                    groupViewModel?.error?.observe(this, Observer { error ->
                        error?.let {
                            fragment.owner!!.showErrorSnackbar(fragment.binding.root, error.cause, error.cause)
                        }
                    })

                    groupViewModel?.joinStatus?.observe(this, Observer { joinState ->
                        setJoinButton(joinState!!)
                    })
                } else {
                    binding.joinButton.visibility = View.GONE
                }

                // All drawing of the card happens in this observer, so the row shows the latest
                // emitted group rather than only the item passed to bindItem.
                groupViewModel?.group?.observe(this, Observer { latestGroup ->
                    latestGroup?.let {
                        this._group = latestGroup

                        binding.groupVeil.setColorFilter(group.church.themeColor, PorterDuff.Mode.SRC_IN)
                        binding.groupName.text = group.title
                        // A non-null meetingString wins; otherwise membersCount picks the plural
                        // form and is also the format argument, so 3 members selects the form for
                        // 3 and prints 3.
                        binding.groupMemberCount.text = group.meetingString ?: fragment.getQuantityString(R.plurals.peoplegroups_list_item_members_count, group.membersCount, group.membersCount)

                        binding.joinButton.setOnClickListener(null)
                        if (showJoinButton) {
                            setJoinButton(group.joinState)
                        } else {
                            binding.joinButton.visibility = View.GONE
                        }

                        // A null or blank URL loads the bundled default banner; either request is
                        // center-cropped into the same view.
                        if ((group.imageURL.isNullOrBlank())) {
                            Glide.with(fragment).load(R.drawable.bg_groups_default)
                        } else {
                            Glide.with(fragment).load(group.imageURL)
                        }.centerCrop().into(binding.groupBanner)

                        PeopleGroupDetailsActivity.fillMembersList(fragment, binding.membersList, group, 40f)

                        binding.groupPrivate.visibility = if (group.isPrivate) View.VISIBLE else View.GONE

                        binding.groupCard.setOnClickListener(this)
                    }
                })

                // The observers are registered before this call, so anything the view model emits
                // in response is already observed and is delivered once the holder is at least
                // STARTED.
                groupViewModel?.setGroupValue(group)

            } catch (e: Exception) {
                // Failures inside this block are printed, not rethrown; observers registered
                // before the failure stay registered.
                e.printStackTrace()
            }
        }

        /**
         * Each end callback restarts the drawable, which loops the spinner, but only when the
         * drawable passed in is a platform AnimatedVectorDrawable. If create returns null, the !!
         * throws.
         */
        fun createLoadAnimation(): AnimatedVectorDrawableCompat {
            val avd = AnimatedVectorDrawableCompat.create(fragment.requireContext(), R.drawable.avd_loading)!!
            avd.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    if (drawable is AnimatedVectorDrawable) {
                        drawable.start() //loop it
                    }
                }
            })
            return avd
        }

        /**
         * Clearing the old listener first means that only the NOT_JOINED branch on an open group
         * leaves a listener attached by this method.
         */
        fun setJoinButton(joinState: PeopleGroup.JOIN_STATE) {
            binding.joinButton.setOnClickListener(null)

            when (joinState) {
                // While a join is in flight, the button shows the looping spinner and is not
                // clickable, nor focusable from API 26 on. Private groups show the request-sending
                // text instead of the joining text.
                PeopleGroup.JOIN_STATE.JOINING -> {
                    binding.joinButton.visibility = View.VISIBLE

                    binding.joinButton.setText(
                            if (group.isPrivate) R.string.peoplegroups_list_item_sending_request_button
                            else R.string.peoplegroups_list_item_joining_button
                    )

                    binding.joinButton.icon = loadAnimation
                    loadAnimation.start()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        binding.joinButton.setFocusable(View.NOT_FOCUSABLE)
                    }
                    binding.joinButton.isClickable = false
                }

                PeopleGroup.JOIN_STATE.JOINED -> {
                    binding.joinButton.visibility = View.VISIBLE
                    binding.joinButton.setText(R.string.peoplegroups_list_item_joined_button)
                    binding.joinButton.setIconResource(R.drawable.ic_checkmark_24)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        binding.joinButton.setFocusable(View.NOT_FOCUSABLE)
                    }
                    binding.joinButton.isClickable = false
                }

                PeopleGroup.JOIN_STATE.PENDING_APPROVAL -> {
                    binding.joinButton.visibility = View.VISIBLE
                    binding.joinButton.setText(R.string.peoplegroups_list_item_pending_approval_button)
                    binding.joinButton.setIconResource(R.drawable.ic_pending_16)
                }

                PeopleGroup.JOIN_STATE.NOT_JOINED -> {
                    if (group.isOpen) {
                        binding.joinButton.visibility = View.VISIBLE

                        binding.joinButton.setText(
                                if (group.isPrivate) R.string.peoplegroups_list_item_request_join_button
                                else R.string.peoplegroups_list_item_join_button
                        )
                        binding.joinButton.setIconResource(R.drawable.ic_add_black_24dp)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            binding.joinButton.setFocusable(View.FOCUSABLE)
                        }
                        // The tap switches the button to the in-progress look at once, before any
                        // new state comes back through joinStatus, and then calls join.
                        binding.joinButton.setOnClickListener {
                            binding.joinButton.setText(
                                    if (group.isPrivate) R.string.peoplegroups_list_item_sending_request_button
                                    else R.string.peoplegroups_list_item_joining_button
                            )

                            binding.joinButton.icon = loadAnimation
                            loadAnimation.start()
                            groupViewModel?.join()
                        }
                    } else {
                        binding.joinButton.visibility = View.GONE
                    }
                }

                else -> {
                    binding.joinButton.visibility = View.GONE
                }

            }

            // This runs after every branch, including the hidden ones, so the text and icon always
            // carry the church's theme color.
            binding.joinButton.setTextColor(group.church.themeColor)
            binding.joinButton.iconTint = ColorStateList.valueOf(group.church.themeColor)
        }

        fun clearAnimation() {
            itemView.clearAnimation()
        }

        /**
         * [View.OnClickListener] implementation. Selects this group in the owner fragment.
         */
        override fun onClick(v: View?) {
            fragment.selectItem(group)
        }

        /**
         * After DESTROYED, LiveData drops observers bound to this owner; the three removals below
         * also remove them explicitly.
         */
        fun onDestroy() {
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
            groupViewModel?.error?.removeObservers(this)
            groupViewModel?.joinStatus?.removeObservers(this)
            groupViewModel?.group?.removeObservers(this)


        }

        /**
         * LifecycleRegistry emits each intermediate event, so observers see ON_START and then
         * ON_RESUME.
         */
        fun onStart() {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        /**
         * Steps down through ON_PAUSE and ON_STOP. Below STARTED, the holder's LiveData observers
         * are inactive.
         */
        fun onStop() {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

    }

    companion object {
        private val DEBUG = false
        private val TAG = GroupsListAdapter::class.java.simpleName
        val DIFF_CALLBACK: DiffUtil.ItemCallback<PeopleGroup> = object : DiffUtil.ItemCallback<PeopleGroup>() {
            // Called by the DiffUtil to decide whether two objects represent the same Item.
            override fun areItemsTheSame(group1: PeopleGroup, group2: PeopleGroup): Boolean {
                return group1.id == group2.id
            }

            // Called by the DiffUtil when it wants to check whether two items have the same data.
            override fun areContentsTheSame(group1: PeopleGroup, group2: PeopleGroup): Boolean {
                // Only these six fields count. A change limited to other fields, such as isPrivate
                // or isOpen, is not reported by DiffUtil, so the row is not rebound for it.
                return (group1.id == group2.id
                    && group1.joinState == group2.joinState
                    && group1.title == group2.title
                    && group1.meeting == group2.meeting
                    && group1.imageURL == group2.imageURL
                    && group1.membersCount == group2.membersCount)
            }

        }
    }
}
