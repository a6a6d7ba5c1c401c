package com.vallenor.library.area

import android.os.Bundle
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.alerts.AlertDetailFragment
import com.vallenor.library.features.alerts.AlertsFragment
import com.vallenor.library.features.alerts.AlertsRepository
import com.vallenor.library.model.Alert
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.repository.ListResult

/**
 * The church's alerts (messages also pushed as notifications). The feed defaults to the church's
 * alerts feed; archived alerts are left out and the read flags are applied by AlertsRepository.
 */
class AlertsArea(church: Church, id: String) : AbstractFeedArea<Alert, AlertsFragment>(
    church,
    AREA_TYPE,
    id,
    LibApplication.getInstance().getString(R.string.default_church_alerts_url, church.id)
), AbstractFeedArea.ItemDetailFragmentProvider<AlertDetailFragment> {

    override fun getFragment(): AlertsFragment = AlertsFragment.newInstance(arguments)

    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<AlertDetailFragment> {
        return object : AbstractArea.FragmentProviderArea<AlertDetailFragment> {
            override fun getFragment(): AlertDetailFragment = AlertDetailFragment.newInstance(args)
        }
    }

    /**
     * AlertsRepository is a class, not a shared object, so each area holds its own. The cast is
     * unchecked because of type erasure; its item type is Alert.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<Alert>, Alert> =
        AlertsRepository() as FeedRepository<AbstractBasicFeedArea<Alert>, Alert>

    /**
     * Number of loaded alerts not read yet.
     */
    val unreadCount: Int
        get() = entries.count { !it.isRead }

    /** Once loaded, the app-wide unread count follows the alerts of the feed. */
    override fun setAll(newData: ListResult<out Alert>) {
        super.setAll(newData)
        LibApplication.getInstance().getUnreadAlertsViewModel().setUnreadAlerts(unreadCount)
    }

    override fun addAll(newData: ListResult<out Alert>) {
        super.addAll(newData)
        LibApplication.getInstance().getUnreadAlertsViewModel().setUnreadAlerts(unreadCount)
    }

    companion object {
        const val AREA_TYPE = "alerts"
    }
}
