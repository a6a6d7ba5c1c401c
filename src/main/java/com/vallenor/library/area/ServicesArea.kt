package com.vallenor.library.area

import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.ServiceTimesFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.Service

/**
 * The church's service times. Not declared among the areas of the church document: the decoder
 * builds it from the `<services>` element and adds it after the other areas.
 */
class ServicesArea(church: Church, id: String) : AbstractArea(church, AREA_TYPE, id),
    AbstractArea.FragmentProviderArea<ServiceTimesFragment> {

    var services: List<Service>? = null

    override fun getFragment(): ServiceTimesFragment = ServiceTimesFragment()

    companion object {
        const val AREA_TYPE = "services"

        /**
         * The service the user picked as theirs at this church, if any.
         */
        fun getPreferedService(churchId: String): String? {
            return LibApplication.getInstance().settings
                .getString(String.format(LibApplication.PREFS_PREFFERED_SERVICE_TEMPLATE, churchId), null)
        }

        /**
         * How a service is kept as the preferred one and shown, e.g. "Morning Worship, Sunday 10:00".
         */
        fun getServiceLabel(service: Service): String {
            return "${service.title}, ${service.day} ${service.start}"
        }

        /**
         * Keeps the service the user picked as theirs at this church (null forgets it).
         */
        fun setPreferedService(churchId: String, service: String?) {
            LibApplication.getInstance().settings.edit()
                .putString(String.format(LibApplication.PREFS_PREFFERED_SERVICE_TEMPLATE, churchId), service).apply()
        }

        /**
         * The user's service at this church, or an invitation to pick one.
         */
        fun getPreferredServiceTitle(churchId: String): String {
            val preferredService = getPreferedService(churchId)
            return if (preferredService.isNullOrBlank()) {
                LibApplication.getInstance().getString(R.string.services_no_preferred_service)
            } else {
                preferredService
            }
        }
    }
}
