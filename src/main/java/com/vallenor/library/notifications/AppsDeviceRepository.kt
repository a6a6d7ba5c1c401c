package com.vallenor.library.notifications

/**
 * The app's device registration: the home church is the device's home, and the favourites
 * (which hold the home church) are sent as a comma-separated list of church ids.
 */
object AppsDeviceRepository : BaseAppsDevicesRepository() {

    override val serverHomeId: String?
        get() = app.homeChurchId

    override val serverFavoritesIds: String?
        get() = app.favorites.joinToString(",") { it.id }
}
