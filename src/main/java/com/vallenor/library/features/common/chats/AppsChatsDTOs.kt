package com.vallenor.library.features.common.chats

import com.squareup.moshi.Json
import com.vallenor.library.features.peoplegroups.GroupEventAction
import com.vallenor.library.features.peoplegroups.GroupEventActorDTO
import java.time.ZonedDateTime

// The JSON of the Apps chats API (AppsChatsService). Every answer is an envelope
// { "data": ..., "error": "...", "message": "..." }; a 4xx answer carries the same envelope with
// error and message set. Dates are ISO-8601 instants (InstantWithMicroAdapter).

/** One chat as the chat list and the chat details give it. */
class AppsChatsChatInfoDTO(
    val id: String,
    /** The people group the chat belongs to (groups client). */
    val groupId: String? = null,
    val title: String? = null,
    /** The People ids of the members. */
    val memberIds: List<String> = emptyList(),
    val unreadMessagesCount: Int = 0,
    /** When the user last read the chat; null when never. */
    val lastReadMessageReadAt: ZonedDateTime? = null,
    val lastMessage: AppsChatsMessageDTO? = null
)

class AppsChatsGetChatsResponseDTO(
    val data: List<AppsChatsChatInfoDTO>? = null,
    val error: String? = null,
    val message: String? = null
)

class AppsChatsGetChatInfoResponseDTO(
    val data: AppsChatsChatInfoDTO? = null,
    val error: String? = null,
    val message: String? = null
)

class AppsChatsMessageReplyDTO(val id: String)

/** A group event told in a chat: who joined or left. */
class AppsChatsMessageEventDTO(
    @Json(name = "action") val actionName: String? = null,
    val actionBy: GroupEventActorDTO? = null
) {
    /** "join", "leave"; any other name reads as UNKNOWN. */
    val action: GroupEventAction
        get() = GroupEventAction.fromName(actionName)
}

/** An emoji and the ids (People or THub) of the users who gave it; sent without userIds. */
class AppsChatsMessageReactionDTO(
    val emoji: String,
    val userIds: List<String>? = null
)

class AppsChatsMediaMetaDTO(
    val width: Int? = null,
    val height: Int? = null
)

class AppsChatsMediaThumbnailDTO(
    val url: String? = null,
    val type: String? = null,
    val meta: AppsChatsMediaMetaDTO? = null
)

/** A media of a message; source is "uploaded" for the users' uploads, or e.g. "giphy". */
class AppsChatsMediaDTO(
    val source: String? = null,
    val url: String? = null,
    /** The MIME type. */
    val type: String? = null,
    val thumbnail: AppsChatsMediaThumbnailDTO? = null,
    val meta: AppsChatsMediaMetaDTO? = null
)

/**
 * A message. Messages of group events carry event and no sender; organizationId, when set, is the
 * organisation the message was written in.
 */
class AppsChatsMessageDTO(
    val id: String,
    val chatId: String,
    val organizationId: String? = null,
    val peopleUserId: String? = null,
    val thubUserId: String? = null,
    val createdAt: ZonedDateTime,
    val updatedAt: ZonedDateTime? = null,
    val text: String? = null,
    val replyTo: AppsChatsMessageReplyDTO? = null,
    /** The author is blocked by a moderator. */
    val isBlocked: Boolean = false,
    /** The message is hidden by a moderator. */
    val isHidden: Boolean = false,
    val reactions: List<AppsChatsMessageReactionDTO>? = null,
    val media: List<AppsChatsMediaDTO>? = null,
    val event: AppsChatsMessageEventDTO? = null
)

class AppsChatsMessagesListResponseDTO(
    val data: List<AppsChatsMessageDTO>? = null,
    val error: String? = null,
    val message: String? = null
)

class AppsChatsSingleMessageResponseDTO(
    val data: AppsChatsMessageDTO? = null,
    val error: String? = null,
    val message: String? = null
)

/**
 * What a message says: its text, the id of the message it answers, its media and the People ids
 * of the users it mentions. Null fields are left out.
 */
class AppsChatsMessageContentDTO(
    val text: String?,
    val replyTo: String?,
    val media: List<AppsChatsMediaDTO>?,
    val mentions: List<String>?
)

/** The body of sending a message. */
class AppsChatsMessageBodyDTO(val content: AppsChatsMessageContentDTO)

/** The body of reacting to a message. */
class AppsChatsMessageReactionBodyDTO(val reaction: AppsChatsMessageReactionDTO)

/** The answer of an upload: the stored media (url, type, thumbnail, meta). */
class AppsChatsMediaUploadResponseDTO(
    val data: AppsChatsMediaDTO? = null,
    val error: String? = null,
    val message: String? = null
)

/** The realtime event of a deleted message. */
class AppsChatsDeleteEventDTO(val id: String)

/** The body of a Pusher channel authorization, with Pusher's own field names. */
class PusherAutorizationRequestDTO(
    val channel_name: String,
    val socket_id: String
)
