/*
 * Extends the member view for a group the user has not joined and replaces its join-button
 * handling. It caches the last group from showGroup, because join-state updates arrive separately
 * and setJoinButton needs the group's open and private flags. State updates that come before the
 * first group are dropped.
 */
package com.vallenor.library.features.peoplegroups

import android.os.Bundle
import android.view.View
import com.vallenor.library.R
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroup.JOIN_STATE

/**
 * A group the user has not joined: what MyGroupDetailsFragment shows, and a button that follows
 * the join state of the group screen's UserGroupViewModel (join or request to join, the request's
 * progress, leave).
 */
class OtherGroupDetailFragment : MyGroupDetailsFragment() {

    /**
     * Null until the first showGroup; onJoinStatus checks it so that the non-null assertion in
     * setJoinButton holds.
     */
    private var group: PeopleGroup? = null

    override fun showGroup(group: PeopleGroup) {
        super.showGroup(group)
        this.group = group
        // Uses the group's own join state, so the button is right even before any joinStatus
        // update arrives.
        setJoinButton(group.joinState)
    }

    override fun onJoinStatus(joinState: JOIN_STATE) {
        // Overrides the parent without calling it, so the parent's leave and save handling never
        // runs here.
        if (group != null) setJoinButton(joinState)
    }

    private fun setJoinButton(joinState: JOIN_STATE) {
        val group = group!!
        val button = binding.groupJoinButton
        // Each state starts from a disabled button with no listener; only an open group in
        // NOT_JOINED and the JOINED state enable it again.
        button.setOnClickListener(null)
        button.isEnabled = false
        button.visibility = View.VISIBLE
        when (joinState) {
            JOIN_STATE.NOT_JOINED -> {
                // A closed group offers no join at all; an open private group asks for a request
                // rather than a direct join.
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
