/*
 * Handles incoming push alerts and the read and archived state of alerts. onMessageReceived
 * accepts data messages of type "alert" that carry an orgId and passes them to launchNotification.
 * launchNotification loads the home church's icon and logo, drops a repeat of the same alert
 * within two minutes, and then either shows a dialog in the foreground activity or posts a
 * notification whose tap intent carries the alert in extras. processAlertNotification reads those
 * extras back and shows the same dialog through showAndResetAlertDialog. The setters store state
 * per alert and church through readAlertDao, then push the area's unread count to the view model.
 */
package com.vallenor.library.features.alerts

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.sqlite.db.SupportSQLiteDatabase

import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.AlertsArea
import com.vallenor.library.features.alerts.db.ReadAlert
import com.vallenor.library.features.thub.AppsUserDataRepository
import com.vallenor.library.model.Alert
import com.vallenor.library.model.BasicClickTarget
import com.vallenor.library.model.Church
import com.vallenor.library.model.RecentEntry
import com.vallenor.library.notifications.FCMessagesListenerService
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.repository.HttpClientFactory
import com.vallenor.library.util.StringUtils
import com.vallenor.library.util.Utils
import com.vallenor.library.util.XMLUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the incoming-message handler, and the last-alert fields below keep duplicate-detection
 * state between calls to launchNotification.
 */
class AlertsNotificationUtils(internal val mApplication: LibApplication) : FCMessagesListenerService.IncomingMessagesHandler {

    /**
     * Epoch millis of the last alert that was shown or posted; the starting value of zero lets the
     * first alert through, since now minus 0 is far above 120000.
     */
    internal var lastAlertTime: Long = 0
    /**
     * Key "churchId-message" of the last alert opened from a notification intent, so the same
     * alert delivered again does not show its dialog twice.
     */
    private var mLastAlertNotificationId: String? = null
    /**
     * Church, subject and message of the last accepted alert, compared together with lastAlertTime
     * to drop repeats.
     */
    internal var lastAlertChurchId: String
    internal var lastAlertSubject: String
    internal var lastAlertMessage: String?

    init {
        lastAlertChurchId = ""
        lastAlertSubject = ""
        lastAlertMessage = ""
    }

    /**
     * Runs in GlobalScope, so no activity lifecycle cancels it. The bitmaps come from the home
     * church, not from churchId; if there is no home church id, or loading throws, loadedBitmaps
     * stays null and this alert is neither shown nor posted.
     */
    private fun launchNotification(churchId: String, subject: String, message: String, imageUrl: String?, webLink: String?) {
        GlobalScope.launch {
            var loadedBitmaps: Array<Bitmap>? = null

            withContext(Dispatchers.IO) {
                try {
                    val homeChurchId = mApplication.getHomeChurchId()
                    if (homeChurchId != null) {
                        val bitmapIcon = ChurchRepository.loadChurchNotificationIconBitmap(homeChurchId)
                        val bitmapLarge = ChurchRepository.loadChurchLogoBitmap(homeChurchId)
                        loadedBitmaps = arrayOf(bitmapIcon, bitmapLarge)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A local val keeps the smart cast to non-null inside the next lambda, which the
            // captured var would not allow.
            val bmaps = loadedBitmaps
            if (bmaps != null) {
                withContext(Dispatchers.Main) {
                    try {
                        val now = Date()
                        val nowTime = now.time
                        // 60 * 2 * 1000 = 120000 ms. If an alert is accepted at t=1000000, the
                        // same church, subject and message arriving at 1100000 is dropped, and at
                        // 1130000 it is accepted; a dropped repeat does not move lastAlertTime.
                        if (nowTime - lastAlertTime < 60 * 2 * 1000) {     // 2 minutes
                            if (churchId == lastAlertChurchId) {
                                if (subject == lastAlertSubject) {
                                    if (message == lastAlertMessage) {
                                        return@withContext // ignore duplicate
                                    }
                                }
                            }
                        }
                        // The state is recorded before the show or post step, so if that step
                        // throws, a repeat inside the window is still dropped.
                        lastAlertTime = nowTime
                        lastAlertChurchId = churchId
                        lastAlertSubject = subject
                        lastAlertMessage = message

                        // Part 0 becomes the title and part 1, after XML preformatting, the body;
                        // the posted notification itself shows the raw subject and message.
                        val alertMessage = mApplication.getAlertMessageParts(message)

                        val msgTitle = alertMessage[0]
                        var msgMessage = XMLUtils.getPreformattedFromXML(alertMessage[1])
                        val currentAct = mApplication.currentActivity
                        // When the app is in the foreground with a current activity, a dialog
                        // replaces the system notification and uses the logo (bmaps[1]).
                        if (mApplication.isAppOnForeground && currentAct != null) {
                            showAndResetAlertDialog(currentAct, churchId, msgTitle, subject, msgMessage, bmaps[1], imageUrl, webLink)
                        } else {
                            // The millisecond clock is truncated to Int, so the id can be
                            // negative; it is also used as the PendingIntent request code below.
                            val notificationId = System.currentTimeMillis().toInt()

                            // The extras carry the parsed title and body for
                            // processAlertNotification. The activity opens the home church, while
                            // the alert's own church id travels separately.
                            val launchIntent: Intent = Intent(mApplication, ChurchActivity::class.java)
                            launchIntent.putExtra(LibApplication.XTRA_CHURCH_ID, mApplication.getHomeChurchId())
                            launchIntent.putExtra(XTRA_ALERT_CHURCH_ID, churchId)
                            launchIntent.putExtra(XTRA_ALERT_TITLE, msgTitle)
                            launchIntent.putExtra(XTRA_ALERT_SUBJECT, subject)
                            launchIntent.putExtra(XTRA_ALERT_MESSAGE, msgMessage)
                            launchIntent.putExtra(XTRA_ALERT_IMAGE_URL, imageUrl)
                            launchIntent.putExtra(XTRA_ALERT_WEB_LINK, webLink)
                            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing ChurchActivity by
                            // closing the activities above it instead of stacking another one.
                            launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            // The notification id as request code gives each alert a PendingIntent
                            // of its own, so a tap opens that alert, not the most recent one.
                            val launchPending = PendingIntent.getActivity(mApplication, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                            // On API 26 and later the "alerts" channel must exist for the
                            // notification to appear. bmaps[0] becomes the small icon and bmaps[1]
                            // the large one, and auto-cancel removes the notification when tapped.
                            val notifBuilder = NotificationCompat.Builder(mApplication, "alerts")
                                    .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(subject).bigText(message))
                                    .setTicker(message)
                                    .setAutoCancel(true)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .setContentTitle(subject)
                                    .setContentText(message)
                                    .setContentIntent(launchPending)
                                    .setGroup("alerts")
                                    .setLargeIcon(bmaps[1])
                                    .setSmallIcon(IconCompat.createWithBitmap(bmaps[0]))
                            val notification = notifBuilder.build()

                            val notificationManager = NotificationManagerCompat.from(mApplication)
                            notificationManager.notify(notificationId, notification)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Called from the setters' executor threads after each database write.
     */
    private fun notifyAlertsChanged(area: AlertsArea) {
        val unreadCount = area.unreadCount
        mApplication.getUnreadAlertsViewModel().setUnreadAlerts(unreadCount)
        AppsUserDataRepository.saveAppDataAsync()
    }

    /**
     * Does nothing when the activity has no church. Its work is posted to the UI thread, so
     * callers on any thread can use it.
     */
    internal fun showAndResetAlertDialog(activity: LibAbstractActivity<*>, churchId: String, title: String?, subject: String?, message: String?, logo: Bitmap?, imageUrl: String?, webLink: String?) {
        val lChurch = activity.getChurch()
        if (lChurch != null) {
            activity.runOnUiThread {
                // The click callback checks this reference to skip the action once the activity is
                // gone.
                val weakRefActivity = WeakReference(activity)

                // Both URLs are built from the alert's church id and evicted from the HTTP cache
                // so the next load fetches fresh data; in-memory entries are cleared only when the
                // alert belongs to the church the activity shows.
                val churchAlertsUrl = activity.getString(R.string.default_church_alerts_url, churchId)
                val churchRecentUrl = activity.getString(R.string.default_church_recent_url, churchId)
                HttpClientFactory.invalidateCachedFile(churchAlertsUrl, churchRecentUrl)
                if (churchId == lChurch.id) {
                    val alertsArea = lChurch.getAlertsArea()
                    alertsArea?.clearEntries()
                }

                // A subject "Closed" with message "Snow day" gives "<b>Closed</b><br/>Snow day",
                // which is then rendered as HTML; a blank subject is left out.
                val msgStrBuilder = StringBuilder()
                if (subject != null && !subject.isBlank()) {
                    msgStrBuilder.append("<b>").append(subject).append("</b><br/>")
                }
                msgStrBuilder.append(message)
                val builder = MaterialAlertDialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(Utils.fromHtml(msgStrBuilder.toString()))
                // When there is no logo, for example when the load in processAlertNotification
                // returned nothing, the launcher icon is used instead.
                if (logo != null) {
                    builder.setIcon(BitmapDrawable(activity.resources, logo))
                } else {
                    builder.setIcon(R.mipmap.ic_launcher)
                }
                // The neutral button is added only for a non-blank web link, and its label comes
                // from the click target built for this church.
                if (StringUtils.isNotBlank(webLink)) {
                    val target = BasicClickTarget.buildClickTargetFromURL(activity, lChurch, webLink)
                    builder.setNeutralButton(target.title) { dialog, which ->
                        val refActivity = weakRefActivity.get()
                        if (refActivity != null && !refActivity.isDestroyed) {
                            activity.handleClick(target)
                        }
                    }
                }
                activity.showDialog(builder)
            }
        }
    }

    fun deleteAllReadAlerts() {
        mApplication.getDatabase().readAlertDao().deleteAll()
    }

    /**
     * Looks up by alert id and church id together; returns null if the alert was never marked.
     */
    fun getAlertReadStatus(alertId: String, church: Church): ReadAlert? {
        return mApplication.getDatabase().readAlertDao().loadById(alertId, church.id)
    }

    fun getArchivedAlerts(churchId: String?): List<String> {
        return mApplication.getDatabase().readAlertDao().getAllArchivedIdsByChurch(churchId)
    }

    fun getReadAlerts(churchId: String?): List<String> {
        return mApplication.getDatabase().readAlertDao().getReadAllIdsByChurch(churchId)
    }

    /**
     * Each newline-separated id becomes a row with church id ReadAlert.ANY_CHURCH, so "a1\na2"
     * inserts two rows; CONFLICT_IGNORE skips ids already stored. The key is removed even when it
     * was empty, and the removal takes effect only once the caller applies the editor.
     */
    fun migrateSettingToDb(db: SupportSQLiteDatabase, settings: SharedPreferences, editor: SharedPreferences.Editor) {
        val alertsRead = settings.getString("PREFS_READ_ALERTS", "")
        if (alertsRead!!.isNotEmpty()) {
            val alertsArr = alertsRead.split("\n")
            for (next in alertsArr) {
                val values = ContentValues()
                values.put("alert_id", next)
                values.put("church_id", ReadAlert.ANY_CHURCH)
                db.insert("ReadAlert", SQLiteDatabase.CONFLICT_IGNORE, values)
            }
        }
        editor.remove("PREFS_READ_ALERTS")
    }

    /**
     * Returns false only when a type is present and is not "alert", leaving the message to other
     * handlers; a missing type counts as an alert. Every other path returns true, even when
     * nothing is shown.
     */
    override fun onMessageReceived(data: Map<String, String>): Boolean {
        val msgType = data["type"]
        if (msgType != null) {
            if ("alert" != msgType) {
                return false
            }
        }
        val churchId = data["orgId"]
        if (churchId == null || churchId.isEmpty()) {
            Log.w(TAG, "onMessageReceived() Alert notification arrived without church id (orgId parameter)")
        } else {
            val alertSubject = data["subject"]
            val alertMessage = data["alert"]
            val imageUrl = data["imageUrl"]
            val webLink = RecentEntry.decodeAppLinkUrl(data["webLink"])
            val badgeCountStr = data["badge"]

            // Needs both a subject and a message, and also rejects an orgId made only of
            // whitespace, which the empty check above lets through.
            if (alertMessage != null && StringUtils.isNotBlank(churchId) && alertSubject != null) {
                launchNotification(churchId, alertSubject, alertMessage, imageUrl, webLink)

                // The badge value must be a decimal integer string, and it is broadcast for the
                // current church rather than for orgId.
                if (badgeCountStr != null) {
                    ChurchRepository.getCurrentChurch()?.let { currentChurch ->
                        val currentChurchId = currentChurch.id
                        if (currentChurchId != null) {
                            val badgeCount = Integer.parseInt(badgeCountStr)
                            mApplication.newBadgeCountBroadcastMessage(currentChurchId, badgeCount)
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Intended for the intent that reached ChurchActivity; an intent without the alert church id
     * extra is ignored.
     */
    fun processAlertNotification(activity: ChurchActivity, intent: Intent) {
        val extras = intent.extras
        if (extras != null) {
            val churchId = extras.getString(XTRA_ALERT_CHURCH_ID)
            if (churchId != null) {
                val title = extras.getString(XTRA_ALERT_TITLE)
                val subject = extras.getString(XTRA_ALERT_SUBJECT)
                val message = extras.getString(XTRA_ALERT_MESSAGE)
                val imageUrl = extras.getString(XTRA_ALERT_IMAGE_URL)
                val webLink = extras.getString(XTRA_ALERT_WEB_LINK)

                // Church "c7" with message "Snow day" gives "c7-Snow day"; a second intent with
                // that pair is ignored until a different alert is opened.
                val alertId = churchId + "-" + message
                if (alertId != mLastAlertNotificationId) {
                    mLastAlertNotificationId = alertId

                    // Here the logo is loaded for the alert's church, whereas launchNotification
                    // uses the home church.
                    GlobalScope.launch {
                        var logo: Bitmap? = null
                        withContext(Dispatchers.IO) {
                            logo = ChurchRepository.loadChurchLogoBitmap(churchId)
                        }
                        withContext(Dispatchers.Main) {
                            showAndResetAlertDialog(activity, churchId, title, subject, message, logo, imageUrl, webLink)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds rows for the union of both sets: read {a,b} and archived {b,c} give a (read), b
     * (read, archived) and c (unread, archived). churchId must be non-null whenever either set is
     * non-empty. The work runs on the calling thread.
     */
    fun restoreAlertsRead(churchId: String?, readAlerts: Set<String>, archivedAlerts: Set<String>) {
        val adds = mutableListOf<ReadAlert>()
        for (next in readAlerts) {
            val isArchived = archivedAlerts.contains(next)
            adds.add(ReadAlert(next, churchId!!, true, isArchived))
        }
        for (next in archivedAlerts) {
            if (!readAlerts.contains(next)) {
                adds.add(ReadAlert(next, churchId!!, false, true))
            }
        }
        val dao = mApplication.getDatabase().readAlertDao()
        dao.insertAll(*adds.toTypedArray())
    }

    /**
     * When no row exists, a new unread row is created under the current church's id with the
     * requested archived flag; otherwise only the flag changes. The row is written back and the
     * area's count is pushed.
     */
    fun setAlertArchived(alert: Alert, isArchived: Boolean) {
        Executors.newSingleThreadExecutor().execute {
            val dao = mApplication.getDatabase().readAlertDao()
            var ra = dao.loadById(alert.id, alert.church.id)
            if (ra == null) {
                ra = ReadAlert(alert.id, ChurchRepository.getCurrentChurch()!!.id, false, isArchived)
            } else {
                ra.isArchived = isArchived
            }
            dao.insertAll(ra)
            val area = alert.church.getAreaById(alert.areaId) as AlertsArea?
            notifyAlertsChanged(area!!)
        }
    }

    fun setAlertRead(alert: Alert, isRead: Boolean) {
        // set at once, so the screen that asked shows the new state when it redraws
        alert.isRead = isRead
        // Each call starts its own single-thread executor for the database work.
        Executors.newSingleThreadExecutor().execute {
            val dao = mApplication.getDatabase().readAlertDao()
            var ra = dao.loadById(alert.id, alert.church.id)
            // Unmarking never creates a row. An existing row is deleted only when it is not
            // archived, so an archived alert's row stays as it is.
            if (ra == null && isRead) {
                ra = ReadAlert(alert.id, ChurchRepository.getCurrentChurch()!!.id, true, false)
            }
            if (isRead) {
                dao.insertAll(ra)
            } else if (ra != null && !ra.isArchived) {
                dao.delete(ra)
                // also drop the entry migrated from the old settings, stored with "*" as church id
                dao.delete(ReadAlert(alert.id, ReadAlert.ANY_CHURCH, true, false))
            }
            val area = alert.church.getAreaById(alert.areaId) as AlertsArea
            notifyAlertsChanged(area)
        }
    }

    /**
     * Marks every listed alert read, both in memory and in the database. Rows already stored for
     * the church that are not in the list are written back unchanged.
     */
    fun setAlertsRead(alerts: List<Alert>, churchId: String?) {
        Executors.newSingleThreadExecutor().execute {
            val dao = mApplication.getDatabase().readAlertDao()
            val existing = HashMap<String, ReadAlert>()
            // Example: stored rows x (archived) and y, with alerts [y, z], give y read, a new read
            // row z, and x reinserted as it was.
            for(ra in dao.getAllByChurch(churchId)) {
                existing.put(ra.alertId, ra)
            }
            val adds = mutableListOf<ReadAlert>()
            for (next in alerts) {
                next.isRead = true
                var ra = existing.get(next.id)
                if (ra != null) {
                    ra.isRead = true
                    existing.remove(next.id)
                } else {
                    ra = ReadAlert(next.id, churchId!!, true, false)
                }
                adds.add(ra)
            }
            for(ra: ReadAlert in existing.values) {
                adds.add(ra)
            }
            dao.insertAll(*adds.toTypedArray())
            // The area is taken from the first alert, so all the alerts are expected to share it;
            // an empty list only rewrites the existing rows and skips the notify.
            if (alerts.isNotEmpty()) {
                val area = alerts[0].church.getAreaById(alerts[0].areaId) as AlertsArea?
                notifyAlertsChanged(area!!)
            }
        }
    }

    companion object {
        private val TAG = AlertsNotificationUtils::class.java.simpleName

        private const val DEBUG = false

        /**
         * Prefix of the intent extra keys that launchNotification writes and
         * processAlertNotification reads.
         */
        private const val XTRA_ALERT_BASE = "com.vallenor.AlertsNotificationUtils"
        private const val XTRA_ALERT_CHURCH_ID = "$XTRA_ALERT_BASE.ALERT_CHURCH_ID"
        private const val XTRA_ALERT_TITLE = "$XTRA_ALERT_BASE.ALERT_TITLE"
        private const val XTRA_ALERT_SUBJECT = "$XTRA_ALERT_BASE.ALERT_SUBJECT"
        private const val XTRA_ALERT_MESSAGE = "$XTRA_ALERT_BASE.ALERT_MESSAGE"
        private const val XTRA_ALERT_IMAGE_URL = "$XTRA_ALERT_BASE.ALERT_IMAGE_URL"
        private const val XTRA_ALERT_WEB_LINK = "$XTRA_ALERT_BASE.ALERT_WEB_LINK"
    }
}
