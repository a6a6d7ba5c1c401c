/*
 * Builds and posts the pending group request notification from two preloaded bitmaps. Tapping it
 * opens ChurchActivity with the home church id plus the request's church and group ids. It goes to
 * the "groups" channel, is bundled under "PendingNotifications" and clears itself once tapped.
 */
package com.vallenor.library.features.peoplegroups.pendingrequest

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.model.Church

/**
 * bitmaps must hold at least two entries: index 0 becomes the small icon and index 1 the large
 * icon; fewer throws, and the catch below swallows it.
 */
internal fun showPendingRequestNotification(
    church: Church,
    groupId: String,
    bitmaps: Array<Bitmap>,
) {
    try {
        // The clock truncated to Int gives each call its own id, so notifications stack instead of
        // replacing each other; two calls in the same millisecond share an id, and the later one
        // replaces the earlier.
        val notification_id = System.currentTimeMillis().toInt()

        val app = PendingRequestUtils.mApplication

        // When the notification is clicked, ChurchActivity opens with the church and group of the pending request.
        val notificationIntent = Intent(app, ChurchActivity::class.java).apply {
            putExtra("com.vallenor.XTRA_CHURCH_ID", app.homeChurchId)
            putExtra("com.vallenor.peoplegroups.pendingrequests.CHURCH_ID", church.id)
            putExtra("com.vallenor.peoplegroups.pendingrequests.GROUP_ID", groupId)
            // If ChurchActivity is already in the task, the activities above it are closed and
            // this intent reaches that instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id as request code keeps each notification's church and group its own.
        val contentIntent = PendingIntent.getActivity(
            app,
            notification_id,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification_title =
            app.getString(R.string.peoplegroups_pendingrequest_notification_title)

        val notification_message =
            app.getString(R.string.peoplegroups_pendingrequest_notification_message)

        //prepare style for notification
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(notification_title)
        bigTextStyle.bigText(notification_message)

        //prepare the builder
        val builder = NotificationCompat.Builder(app, "groups")
            .setStyle(bigTextStyle)
            .setSmallIcon(
                IconCompat.createWithBitmap(bitmaps[0])
            )
            .setLargeIcon(bitmaps[1])
            .setTicker(notification_message)
            .setAutoCancel(true) //auto cancel on view
            .setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            )
            .setContentTitle(notification_title)
            .setContentText(notification_message)
            .setContentIntent(contentIntent)
            .setGroup("PendingNotifications")

        //issue the notification with the NotificationManager
        NotificationManagerCompat.from(app).notify(notification_id, builder.build())
    } catch (ex: Exception) {
        // Any failure only skips the notification; nothing reaches the caller.
        ex.printStackTrace()
    }
}
