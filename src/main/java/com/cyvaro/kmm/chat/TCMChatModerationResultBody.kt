package com.cyvaro.kmm.chat

import kotlinx.serialization.Serializable

/**
 * The answer of every moderation call, success or 4xx: message says what was done (e.g.
 * "user has been blocked.") or what went wrong; data lists the organization's blocked users.
 */
@Serializable
class TCMChatModerationResultBody(
    val message: String? = null,
    val data: List<BlockedUser> = emptyList()
) {
    @Serializable
    class BlockedUser(val blockedThubUserId: String? = null)
}
