/*
 * Binds one alert to a list row: an unread marker, a date, the title and the HTML content text.
 * The unread icon comes from the owning AlertsFragment and is set once per holder, so
 * bindViewEntry only toggles its visibility for each entry.
 */
package com.vallenor.library.features.alerts

import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import com.vallenor.library.databinding.ListitemAlertBinding
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.Alert

class AlertHolder(binding: ListitemAlertBinding, fragment: AlertsFragment, alertsAdapter: AlertsAdapter) :
    AreaItemHolder<Alert, ListitemAlertBinding, AlertsAdapter, AlertsFragment>(binding, fragment) {

    init {
        binding.readStatus.setImageDrawable(fragment.unreadIconDrawable)
    }

    override fun bindViewEntry() {
        // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows lay out
        // alike.
        binding!!.readStatus.visibility = if (entry!!.isRead) View.INVISIBLE else View.VISIBLE

        var relTime: CharSequence = DateUtils.getRelativeDateTimeString(
            fragment!!.activity, entry!!.date!!.time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0
        ).toString()
        try {
            // The shown date is month and day, e.g. "Mar 05"; if formatting throws, the relative
            // time string built above is shown instead.
            relTime = DateFormat.format("MMM dd", entry!!.date!!.time)
        } catch (ignored: Exception) { }
        binding.date.text = relTime
        binding.title.text = entry!!.title
        binding.description.text = entry!!.contentHTML
    }

    companion object {
        /**
         * Set to true to enable debugging output.
         */
        private const val DEBUG = false
        private val TAG = AlertHolder::class.java.simpleName
    }
}
