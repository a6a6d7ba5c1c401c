package com.vallenor.library.features.peoplegroups.pendingrequest

import com.vallenor.library.model.Church
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the notification bitmaps off the main thread, then shows the pending request notification.
internal suspend fun launchNotificationOnIo(church: Church, groupId: String) {
    // Callers may use any dispatcher; the bitmap loading below always runs on IO.
    withContext(Dispatchers.IO) {
        loadBitmapsAndNotify(church, groupId)
    }
}
