/*
 * Sends this device's notification state to a backend service whenever the app registers, pings,
 * ends a session, or changes the badge count. Each public action builds an AppsDevicesBodyDTO from
 * application values, the subclass's home and favorites ids, and the current notification
 * settings. The request differs only in its action type and a few optional fields. Every request
 * goes through devicesService.register inside failsafe, which retries on IOException with
 * randomized exponential backoff. runBlocking and Thread.sleep hold the calling thread for the
 * whole retry sequence, which can take tens of seconds.
 */
package com.vallenor.library.notifications

import android.content.Context
import com.vallenor.library.Config
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.settings.SettingsUtils
import com.vallenor.library.repository.RetrofitServiceBuilder
import java.io.IOException
import java.util.Random
import kotlinx.coroutines.runBlocking

abstract class BaseAppsDevicesRepository {
    protected val app: LibApplication = LibApplication.getInstance()
    protected val config: Config = app.config
    protected val settingsUtils: SettingsUtils = app.settingsUtils
    private val random: Random = Random()
    internal val devicesService: AppsDevicesService

    /**
     * Runs work up to MAX_ATTEMPTS times and returns true on the first success. It returns false
     * after the final IOException or if a sleep is interrupted. Any other exception propagates to
     * the caller, which is why each public action wraps the call in try/catch. Example: with a
     * starting backoff of 2500 ms, the waits between the five attempts are 2500, 5000, 10000 and
     * 20000 ms.
     */
    private fun failsafe(work: () -> Unit): Boolean {
        // nextInt(1000) yields 0 to 999, so the first wait falls between 2000 and 2999 ms.
        var backoff = random.nextInt((MAX_BACKOFF_MILLI_SECONDS - MIN_BACKOFF_MILLI_SECONDS).toInt()).toLong() + MIN_BACKOFF_MILLI_SECONDS
        for (attempt in 1..MAX_ATTEMPTS) {
            try {
                work()
                return true
            } catch (e: IOException) {
                // The final failure returns at once instead of sleeping again.
                if (attempt == MAX_ATTEMPTS) {
                    return false
                }

                try {
                    // The interrupt flag is restored below so code further up the call stack can
                    // still see the interruption.
                    Thread.sleep(backoff)
                } catch (e1: InterruptedException) {
                    // Interrupted: abort remaining retries.
                    Thread.currentThread().interrupt()
                    return false
                }
                // increase backoff exponentially
                backoff *= 2
            }

        }
        // Reached only when MAX_ATTEMPTS is below 1 and the loop body never runs.
        return false
    }

    /**
     * The subclass supplies both values, and they must be non-null whenever an action runs. Each
     * action applies !! to them while building the DTO, outside its try block, so a null throws
     * straight to the caller.
     */
    protected abstract val serverHomeId: String?
    protected abstract val serverFavoritesIds: String?

    private val serverFavoritesIdsWithNotifications: String
        get() {
            // Produces a comma-separated list of member ids that have push enabled. It is empty
            // when push notifications are disabled overall, whatever the per-member settings are.
            if (settingsUtils.isPushNotificationsEnabled) {
                return settingsUtils.allMembersPushNotificationsEnabled.joinToString(",")
            }
            return ""
        }

    private val serverNotificationGroups: String
        get() {
            // Encodes each group as key:members, joined by semicolons. For example, {A=[1,2],
            // B=[3]} becomes "A:1,2;B:3". A group with no members still appears as "A:". Entry
            // order follows the order in which the map iterates.
            val groups = settingsUtils.allGroupNotifications

            val groupNotifications = StringBuilder()
            for (groupNotification in groups) {
                if (groupNotifications.isNotEmpty()) groupNotifications.append(';')
                groupNotifications.append(groupNotification.key).append(':')
                val memberGroupNotifications = StringBuilder()
                for (memberId in groupNotification.value) {
                    if (memberGroupNotifications.isNotEmpty()) memberGroupNotifications.append(',')
                    memberGroupNotifications.append(memberId)
                }
                groupNotifications.append(memberGroupNotifications)
            }
            return groupNotifications.toString()
        }

    /**
     * Returns the result of failsafe. Any non-IO exception thrown during the network call is
     * printed and turned into false.
     */
    fun register(deviceId: String): Boolean {

        val appsDevicesBodyDTO = AppsDevicesBodyDTO(
            type = AppsDeviceActionType.REGISTER,
            device_id = deviceId,
            package_id = app.packageName,
            cyvaro_device_id = app.cyvaroDeviceId,
            favorite_home_id = serverHomeId!!,
            favorite_groups_ids = serverFavoritesIds!!,
            is_custom_app = app.resources.getBoolean(R.bool.config_isCustomApp),
            notifications_enabled = settingsUtils.isPushNotificationsEnabled,
            group_leader_notifications = serverFavoritesIdsWithNotifications,
            all_group_notifications = serverNotificationGroups
        )
        // This initial value is always overwritten by either the try block or the catch block.
        var result = true
        try {
            result = failsafe {
                runBlocking {
                    devicesService.register(appsDevicesBodyDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }
        return result
    }

    /**
     * Sends a PING with the same fields as register. The outcome is discarded and failures are
     * only printed.
     */
    fun ping(deviceId: String) {
        val appsDevicesBodyDTO = AppsDevicesBodyDTO(
            type = AppsDeviceActionType.PING,
            device_id = deviceId,
            package_id = app.packageName,
            cyvaro_device_id = app.cyvaroDeviceId,
            favorite_home_id = serverHomeId!!,
            favorite_groups_ids = serverFavoritesIds!!,
            is_custom_app = app.resources.getBoolean(R.bool.config_isCustomApp),
            notifications_enabled = settingsUtils.isPushNotificationsEnabled,
            group_leader_notifications = serverFavoritesIdsWithNotifications,
            all_group_notifications = serverNotificationGroups
        )
        try {
            failsafe {
                // Every action goes through devicesService.register; only type and the extra fields
                // such as badgeCount or the session times differ.
                runBlocking {
                    devicesService.register(appsDevicesBodyDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The session start and end values go into the request unchanged. Only this action fills in
     * the session fields.
     */
    fun sessionEnds(context: Context?, deviceId: String, sessionStart: Long, sessionEnd: Long) {

        val appsDevicesBodyDTO = AppsDevicesBodyDTO(
            type = AppsDeviceActionType.ENDSESSION,
            device_id = deviceId,
            package_id = app.packageName,
            cyvaro_device_id = app.cyvaroDeviceId,
            favorite_home_id = serverHomeId!!,
            favorite_groups_ids = serverFavoritesIds!!,
            is_custom_app = app.resources.getBoolean(R.bool.config_isCustomApp),
            notifications_enabled = settingsUtils.isPushNotificationsEnabled,
            group_leader_notifications = serverFavoritesIdsWithNotifications,
            all_group_notifications = serverNotificationGroups,
            sessionStart = sessionStart,
            sessionEnd = sessionEnd)
        try {
            failsafe {
                runBlocking {
                    devicesService.register(appsDevicesBodyDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sends a CLEARBADGECOUNT request with no count field.
     */
    fun clearBadgetCount(deviceId: String) {
        val appsDevicesBodyDTO = AppsDevicesBodyDTO(
            type = AppsDeviceActionType.CLEARBADGECOUNT,
            device_id = deviceId,
            package_id = app.packageName,
            cyvaro_device_id = app.cyvaroDeviceId,
            favorite_home_id = serverHomeId!!,
            favorite_groups_ids = serverFavoritesIds!!,
            is_custom_app = app.resources.getBoolean(R.bool.config_isCustomApp),
            notifications_enabled = settingsUtils.isPushNotificationsEnabled,
            group_leader_notifications = serverFavoritesIdsWithNotifications,
            all_group_notifications = serverNotificationGroups
        )
        try {
            failsafe {
                runBlocking {
                    devicesService.register(appsDevicesBodyDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * count is the only value added beyond the shared fields. The outcome is not reported to the
     * caller.
     */
    fun setBadgetCount(deviceId: String, count: Int) {
        val appsDevicesBodyDTO = AppsDevicesBodyDTO(
            type = AppsDeviceActionType.SETBADGECOUNT,
            device_id = deviceId,
            package_id = app.packageName,
            cyvaro_device_id = app.cyvaroDeviceId,
            favorite_home_id = serverHomeId!!,
            favorite_groups_ids = serverFavoritesIds!!,
            is_custom_app = app.resources.getBoolean(R.bool.config_isCustomApp),
            notifications_enabled = settingsUtils.isPushNotificationsEnabled,
            group_leader_notifications = serverFavoritesIdsWithNotifications,
            all_group_notifications = serverNotificationGroups,
            badgeCount = count
        )
        try {
            failsafe {
                runBlocking {
                    devicesService.register(appsDevicesBodyDTO)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {

        private val TAG = BaseAppsDevicesRepository::class.java.simpleName
        private val DEBUG = false
        /**
         * Together these bound the random starting wait to at least 2000 and below 3000 ms before
         * it doubles.
         */
        private val MIN_BACKOFF_MILLI_SECONDS = 2000L
        private val MAX_BACKOFF_MILLI_SECONDS = 3000L
        /**
         * The total number of calls failsafe makes, counting the first one.
         */
        private val MAX_ATTEMPTS = 5
    }

    init {

        // The service is fetched once per repository instance. Every action reuses it.
        devicesService = RetrofitServiceBuilder.appDevicesService

    }
}
