/*
 * Reads a church's alerts from an XML feed and merges in each alert's locally stored status. The
 * base feed repository creates entries through buildEntryFromXML and decodes them, and this class
 * then looks up the saved status by alert id and church.
 */
package com.vallenor.library.features.alerts

import com.vallenor.library.LibApplication
import com.vallenor.library.area.AlertsArea
import com.vallenor.library.model.Alert
import com.vallenor.library.model.Church
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.repository.AbstractXMLFeedRepository
import org.w3c.dom.Element

class AlertsRepository : AbstractXMLFeedRepository<AlertsArea, Alert>() {

    /**
     * Only an empty Alert tied to the church is built; the element itself is not read here.
     */
    override fun buildEntryFromXML(church: Church?, e: Element?): Alert = Alert(church)

    override fun decodeRecentEntryFromXML(
        entry: RecentEntry,
        church: Church,
        e: Element, baseUrl: String?,
        useIgnore: Boolean
    ): RecentEntry? {
        val alert: Alert? = super.decodeRecentEntryFromXML(entry, church, e, baseUrl, useIgnore) as Alert?
        if (alert != null) {
            val mApplication: LibApplication = LibApplication.getInstance()
            val status = mApplication.alertsNotificationUtils.getAlertReadStatus(alert.id, church)
            // No saved status leaves the alert as decoded; an archived alert is dropped by
            // returning null, and otherwise the saved read flag overrides the decoded one.
            if (status != null) {
                if (status.isArchived) {
                    return null
                }
                alert.isRead = status.isRead
            }
        }
        return alert
    }

    companion object {
        /**
         * Set to true to enable debugging output.
         */
        private const val DEBUG = false
        private val TAG = AlertsRepository::class.java.simpleName
    }
}
