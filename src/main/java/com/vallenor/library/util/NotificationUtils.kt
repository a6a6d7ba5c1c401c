package com.vallenor.library.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.vallenor.library.R

/**
 * The notification channels of the app. The notification builders name them by these ids:
 * church alerts ("alerts"), chat messages and mentions ("chats"), group join requests ("groups").
 */
object NotificationUtils {

    const val ALERTS_CHANNEL_ID = "alerts"
    const val CHATS_CHANNEL_ID = "chats"
    const val GROUPS_CHANNEL_ID = "groups"

    /**
     * Creates (or updates the names and descriptions of) the channels. Safe to call on every
     * start; does nothing before Android 8, which has no channels.
     */
    fun initChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannels(
            listOf(
                channel(context, ALERTS_CHANNEL_ID, R.string.notification_channel_alerts_name,
                    R.string.notification_channel_alerts_description, NotificationManager.IMPORTANCE_HIGH),
                channel(context, CHATS_CHANNEL_ID, R.string.notification_channel_chats_name,
                    R.string.notification_channel_chats_description, NotificationManager.IMPORTANCE_HIGH),
                channel(context, GROUPS_CHANNEL_ID, R.string.notification_channel_groups_name,
                    R.string.notification_channel_groups_description, NotificationManager.IMPORTANCE_DEFAULT)
            )
        )
    }

    private fun channel(context: Context, id: String, name: Int, description: Int, importance: Int): NotificationChannel =
        NotificationChannel(id, context.getString(name), importance).apply {
            this.description = context.getString(description)
        }
}
