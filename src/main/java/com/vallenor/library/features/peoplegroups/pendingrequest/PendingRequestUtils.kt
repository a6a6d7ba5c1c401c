package com.vallenor.library.features.peoplegroups.pendingrequest

import com.vallenor.library.LibApplication
import com.vallenor.library.notifications.FCMessagesListenerService
import com.vallenor.library.repository.ChurchRepository
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Push messages about a new request to join a group the user leads:
 * {type: "pending_request", church_id, group_id}. Each one posts a notification that opens the
 * group's pending requests (see showPendingRequestNotification).
 */
object PendingRequestUtils : FCMessagesListenerService.IncomingMessagesHandler {

    private const val MESSAGE_TYPE = "pending_request"

    internal val mApplication: LibApplication = LibApplication.getInstance()

    /**
     * Takes every message of type "pending_request"; one without a church or group id is taken
     * and dropped.
     */
    override fun onMessageReceived(data: Map<String, String>): Boolean {
        if (MESSAGE_TYPE != data["type"]) {
            return false
        }
        val churchId = data["church_id"]
        val groupId = data["group_id"]
        if (!churchId.isNullOrBlank() && !groupId.isNullOrBlank()) {
            GlobalScope.launch {
                launchNotificationOnIo(ChurchRepository.createChurch(churchId), groupId)
            }
        }
        return true
    }
}
