package com.vallenor.library.model

import android.os.Bundle
import com.vallenor.library.LibApplication
import com.vallenor.library.notifications.NotificationsSubscriptionItemDTO
import java.util.Date

/**
 * A chat of a chat client ("groups" or "livestreams") of the church's organisation: its members,
 * its read state and its push-notification subscriptions.
 */
class Chat(
    override val church: Church,
    override val id: String,
    override val title: String?,
    /** "groups" or "livestreams". */
    val clientType: String,
    override var areaId: String? = null,
    override val imageURL: String? = null,
) : Entry {

    var messagesSubscription: NotificationsSubscriptionItemDTO? = null
    var mentionsSubscription: NotificationsSubscriptionItemDTO? = null

    /**
     * The push channel of the chat's messages; it lies below the client's channel prefix
     * "app/org/{organizationId}/system/chats/client/{clientType}/".
     */
    val notificationsMessagesChannel: String
        get() = String.format(CHANNEL_FORMAT, church.organizationId, clientType, id, "messages")

    /**
     * The push channel of the mentions of the user in the chat.
     */
    val notificationsMentionsChannel: String
        get() = String.format(CHANNEL_FORMAT, church.organizationId, clientType, id, "mentions")

    override val statLogParamters: MutableMap<String, String> = HashMap()

    override val summary: String?
        get() = null

    override val videoURL: String?
        get() = null

    override val date: Date?
        get() = null

    override fun getArguments(): Bundle {
        val bundle = Bundle()
        bundle.putString(LibApplication.XTRA_AREA_ID, areaId)
        bundle.putString(LibApplication.XTRA_ENTRY_ID, id)
        return bundle
    }

    override fun hasImageURL(): Boolean = !imageURL.isNullOrBlank()

    override fun hasVideoURL(): Boolean = false

    companion object {
        private const val CHANNEL_FORMAT = "app/org/%s/system/chats/client/%s/%s/%s"
    }
}
