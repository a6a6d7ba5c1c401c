package com.vallenor.library.features.peoplegroups.pendingrequest

import android.content.Context
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.features.common.AbstractFragment
import java.lang.ref.WeakReference

/**
 * The panel of the pending join requests of a group, opened over a screen that supports it
 * (SupportsPendingRequestPanel). At most one is open at a time; the companion closes it.
 */
class PendingRequestsFragment : AbstractFragment<PeopleGroupsArea, LibAbstractActivity<LibApplication>>() {

    /**
     * A screen that can host the pending requests panel.
     */
    interface SupportsPendingRequestPanel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        openPanel = WeakReference(this)
    }

    override fun onDetach() {
        if (openPanel?.get() === this) {
            openPanel = null
        }
        super.onDetach()
    }

    /**
     * Closes the panel: removes it from its fragment manager.
     */
    private fun hide() {
        if (isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        private var openPanel: WeakReference<PendingRequestsFragment>? = null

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
