package com.vallenor.library.notifications

/**
 * The device snapshot sent to the devices endpoint. The JSON names are the property names; the
 * optional fields are left out of the JSON when null.
 */
data class AppsDevicesBodyDTO(
    val type: AppsDeviceActionType,
    /** The push registration token of this install. */
    val device_id: String,
    val package_id: String,
    val cyvaro_device_id: String,
    val favorite_home_id: String,
    /** Comma-separated church ids. */
    val favorite_groups_ids: String,
    val is_custom_app: Boolean,
    val notifications_enabled: Boolean,
    /** Comma-separated ids of the campuses with notifications on; empty when push is off. */
    val group_leader_notifications: String,
    /** "group:church,church;group2:church", see BaseAppsDevicesRepository. */
    val all_group_notifications: String,
    val sessionStart: Long? = null,
    val sessionEnd: Long? = null,
    val badgeCount: Int? = null
)
