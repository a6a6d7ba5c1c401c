package com.vallenor.library.model

import com.vallenor.library.features.common.chats.AppsChatsMessageEventDTO
import java.time.ZonedDateTime

/**
 * What a chat message shows: a text (with its media), a text of a blocked or hidden author that
 * is shown concealed, or a group event (someone joined or left).
 */
enum class CHATMESSAGE_TYPE {
    TEXT, EVENT, BLOCKED_TEXT
}

/**
 * One message of a chat. Messages are immutable: blocking and hiding give changed copies.
 *
 * @param authorId the People id of the sender (null for events)
 * @param thubUserId the THub id of the sender (null for events); the block list holds THub ids
 * @param replyTo the message this one answers, when it is at hand
 * @param replyToId the id of the message this one answers
 * @param event the group event of an EVENT message
 */
data class ChatMessage(
    val id: String,
    val chat: Chat,
    val msgType: CHATMESSAGE_TYPE,
    val authorId: String?,
    val thubUserId: String?,
    val replyTo: ChatMessage?,
    val replyToId: String?,
    val createdAt: ZonedDateTime,
    val updatedAt: ZonedDateTime?,
    val text: String?,
    val event: AppsChatsMessageEventDTO?,
    val reactions: List<ChatMessageReaction>,
    val media: List<ChatMessageMedia>?,
    val isBlocked: Boolean = false,
    val isHidden: Boolean = false
) {

    /** A copy with the author blocked or not; its text is concealed while blocked or hidden. */
    fun blockMessage(blocked: Boolean): ChatMessage =
        copy(msgType = typeWhenConcealed(blocked || isHidden), isBlocked = blocked)

    /** A copy hidden by a moderator or not; its text is concealed while blocked or hidden. */
    fun hideMessage(hidden: Boolean): ChatMessage =
        copy(msgType = typeWhenConcealed(isBlocked || hidden), isHidden = hidden)

    /** Events stay events; texts become BLOCKED_TEXT while concealed and TEXT otherwise. */
    private fun typeWhenConcealed(concealed: Boolean): CHATMESSAGE_TYPE = when (msgType) {
        CHATMESSAGE_TYPE.EVENT -> msgType
        else -> if (concealed) CHATMESSAGE_TYPE.BLOCKED_TEXT else CHATMESSAGE_TYPE.TEXT
    }
}

/**
 * An emoji reaction on a message: how many users gave it and whether the signed-in user is one
 * of them.
 */
class ChatMessageReaction(
    val emoji: String,
    val count: Int,
    val mine: Boolean
)

/**
 * A picture or video attached to a message.
 *
 * @param source where the media comes from (the JSON "source"): "uploaded" for the user's own
 * uploads, or the provider's name, e.g. "giphy" (such images need no Authorization header)
 * @param type the MIME type
 */
class ChatMessageMedia(
    source: String,
    val url: String,
    val type: String,
    val thumbnail: ChatMessageMediaThumbnail?,
    val meta: ChatMediaMeta?
) {
    /** Where the media comes from: "uploaded", "giphy", ... */
    val source: String = source
}

class ChatMessageMediaThumbnail(
    val url: String?,
    val type: String?,
    val meta: ChatMediaMeta?
)

/** The size of a media in pixels, when known. */
class ChatMediaMeta(
    val width: Int?,
    val height: Int?
)
