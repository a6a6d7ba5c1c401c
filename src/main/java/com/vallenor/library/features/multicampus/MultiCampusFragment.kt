/*
 * Builds a list of campus rows each time setChurch runs. onCreateView only inflates the empty
 * container. setChurch clears it and inflates one single-choice row per member of the church. Each
 * tap passes the activity, the shown church and that member to the application's multi-campus
 * helper.
 */
package com.vallenor.library.features.multicampus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.MultiCampusArea
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Church

/**
 * The campuses of the church (its document's multiCampus element), the shown one checked; a tap
 * on another makes it the home church and opens it (MulticampusUtils.switchToCampus).
 */
class MultiCampusFragment : AbstractFragment<MultiCampusArea, ChurchActivity>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_multicampus, container, false)

    override fun setChurch(church: Church?) {
        super.setChurch(church)
        // If the view does not exist yet, only the superclass records the church, and no rows are
        // built.
        val list = view?.findViewById<LinearLayout>(R.id.campuses) ?: return
        // Clearing first stops repeated calls from stacking rows, and a null church leaves the
        // list empty.
        list.removeAllViews()
        church ?: return
        for (member in church.members) {
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_single_choice, list, false) as CheckedTextView
            row.text = member.name
            // Only the member whose churchId equals the shown church's id is checked. For example,
            // with campuses A, B and C while B is shown, only B's row is checked.
            row.isChecked = member.churchId == church.id
            // Without an owner the tap does nothing. Tapping the checked row still marks the
            // campuses as set up, but it opens nothing.
            row.setOnClickListener { owner?.let { mApplication!!.multiCampusUtils.switchToCampus(it, church, member) } }
            list.addView(row)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): MultiCampusFragment {
            val fragment = MultiCampusFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
