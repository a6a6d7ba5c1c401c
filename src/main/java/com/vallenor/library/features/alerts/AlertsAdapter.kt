/*
 * Creates the rows for the alerts list; each view holder gets a freshly inflated alert row binding
 * together with the owning AlertsFragment and this adapter.
 */
package com.vallenor.library.features.alerts

import android.view.LayoutInflater
import android.view.ViewGroup
import com.vallenor.library.area.AlertsArea
import com.vallenor.library.databinding.ListitemAlertBinding
import com.vallenor.library.features.common.AbstractAreaItemsAdapter
import com.vallenor.library.model.Alert

class AlertsAdapter(fragment: AlertsFragment) : AbstractAreaItemsAdapter<Alert, AlertsArea, AlertHolder, AlertsFragment>(fragment) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertHolder {
        // attachToParent is false because the list attaches the row itself.
        val listitemAlertBinding = ListitemAlertBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AlertHolder(listitemAlertBinding, fragment!!, this)
    }

    companion object {
        /**
         * Set to true to enable debugging output.
         */
        private const val DEBUG = false
        private val TAG = AlertsAdapter::class.java.simpleName
    }

}
