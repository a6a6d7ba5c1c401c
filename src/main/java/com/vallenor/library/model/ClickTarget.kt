package com.vallenor.library.model

import android.net.Uri

/**
 * Where a tap leads. gotoItemType decides which of the other members are meaningful.
 */
interface ClickTarget {

    /**
     * The ordinal of each constant is stored by the tutorial cards (ARG_CARD_GOTO_TYPE), so the
     * order must not change.
     */
    enum class GOTOITEMTYPE {
        None,
        Area,
        AreaItem,
        WebUrl,
        Video,
        Email,
        PhoneNumber,
        ExternalApp,
        SMSNumber,

        /**
         * The type is decided from gotoUrl when the target is tapped.
         */
        DEFER_TYPE
    }

    val gotoItemType: GOTOITEMTYPE

    val areaType: String?

    val areaId: String?

    val gotoItemId: String?

    val gotoUrl: String?

    val isUseExternalBrowser: Boolean

    val title: String?

    companion object {

        /**
         * Links into the app itself: APP_URL_SCHEME + "area/" + areaId, e.g.
         * "vallenorchurchapp://area/events".
         */
        private const val APP_URL_SCHEME = "vallenorchurchapp"
        private const val APP_URL_AREA_HOST = "area"

        /**
         * Returns the area id of an in-app link, or null when the url is not an in-app area link.
         */
        fun getAreaIdFromAppUrl(url: String?): String? {
            if (url.isNullOrBlank()) {
                return null
            }
            val uri = Uri.parse(url.trim())
            if (!APP_URL_SCHEME.equals(uri.scheme, ignoreCase = true) || APP_URL_AREA_HOST != uri.host) {
                return null
            }
            val areaId = uri.pathSegments.firstOrNull()
            return if (areaId.isNullOrBlank()) null else areaId
        }
    }
}
