package com.vallenor.library.model

import android.os.Bundle
import com.vallenor.library.LibApplication
import com.vallenor.library.features.thub.AppsUsersRepository
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.notifications.NotificationsSubscriptionItemDTO
import java.time.ZonedDateTime
import java.util.Date

/**
 * What kind of conversation a chat is. The chats of people groups are group channels: their
 * members are the group's members, known by People id.
 */
enum class ChatType {
    GROUP_CHANNEL
}

/**
 * A chat of a chat client ("groups" or "livestreams") of the church's organisation: its members,
 * its read state and its push-notification subscriptions.
 *
 * @param memberIds the People ids of the members, in server order
 * @param lastReadMessageReadAt when the user last read the chat, as the server knew it when the
 * chat was loaded
 * @param chatSessionStartTime messages created before it are not shown (null: all are shown)
 */
class Chat(
    override val church: Church,
    override val id: String,
    override val title: String?,
    /** "groups" or "livestreams". */
    val clientType: String,
    val type: ChatType,
    memberIds: List<String>,
    var unreadMessagesCount: Int = 0,
    var lastReadMessageReadAt: ZonedDateTime? = null,
    /** When the newest text message was written. */
    var lastTextMessageAt: ZonedDateTime? = null,
    val chatSessionStartTime: ZonedDateTime? = null,
    override var areaId: String? = null,
    override val imageURL: String? = null,
) : Entry {

    private val memberIdsList = memberIds.toMutableList()

    /** A copy, so callers may iterate it while members are added. */
    val memberIds: List<String>
        @Synchronized get() = memberIdsList.toList()

    /** The members in server order, from the members cache (unknown ids get an "Unknown" member). */
    val members: List<PeopleGroupMember>
        get() = memberIds.map { getMember(it) }

    /**
     * The read time the chat was loaded with. Group events (joins, leaves) newer than it have not
     * been seen by the user yet.
     */
    val lastReadMessageProcessedAt: ZonedDateTime? = lastReadMessageReadAt

    /** The newest message, as shown in the chat list. */
    var lastMessage: ChatMessage? = null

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

    /** Whether the signed-in user is one of the members. */
    fun amIMember(): Boolean {
        val myId = THubManager.user?.peopleUserId ?: return false
        return memberIds.contains(myId)
    }

    /** Adds the People id to the members unless it is one already. */
    @Synchronized
    fun addMember(peopleUserId: String) {
        if (!memberIdsList.contains(peopleUserId)) {
            memberIdsList.add(peopleUserId)
        }
    }

    /** The member of the People id from the members cache, or its "Unknown" member. */
    fun getMember(peopleUserId: String): PeopleGroupMember =
        AppsUsersRepository.getMember(peopleUserId) ?: AppsUsersRepository.getUnknownUser(peopleUserId, "")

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
