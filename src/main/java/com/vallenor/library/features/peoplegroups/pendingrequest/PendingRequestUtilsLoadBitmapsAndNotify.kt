package com.vallenor.library.features.peoplegroups.pendingrequest

import android.graphics.Bitmap
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ChurchRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBitmapsAndNotify(church: Church, groupId: String) {
    val bitmaps: Array<Bitmap>? = try {
        // Without a home church id the result is null, so no notification is shown.
        PendingRequestUtils.mApplication.homeChurchId?.let { churchId ->
            val icon = ChurchRepository.loadChurchNotificationIconBitmap(churchId)
            val logo = ChurchRepository.loadChurchLogoBitmap(churchId)
            // Order matters: index 0 becomes the small icon, index 1 the large icon.
            arrayOf(icon, logo)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        // we need bitmaps to display the notification
        null
    }

    if (bitmaps != null) {
        // time to use the UI thread, as we need to add a notification.
        withContext(Dispatchers.Main) {
            showPendingRequestNotification(church, groupId, bitmaps)
        }
    }
}
