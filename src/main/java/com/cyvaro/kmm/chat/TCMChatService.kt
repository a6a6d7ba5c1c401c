/*
 * Sends chat moderation requests to the endpoint from the environment and decodes each reply into
 * a TCMChatModerationResultBody. The requests block or unblock a user, block or unblock a message,
 * or list blocked users. Every method follows the same path: it builds an organization-scoped
 * path, calls the shared TCMTHubManager.client and decodes the data field of the returned
 * TCMCoreAPIResponse. When the client throws ClientRequestException with a 4xx status, the raw
 * response body is decoded with the same serializer, so a client error still yields a result
 * object. Decoding failures and all other errors propagate to the caller.
 */
package com.cyvaro.kmm.chat

import com.cyvaro.kmm.core.net.TCMCoreAPIResponse
import com.cyvaro.kmm.core.net.fromJSON
import com.cyvaro.kmm.thub.TCMTHubManager
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText

/**
 * The environment supplies only the base endpoint URL, and each method passes its relative path
 * separately to the client.
 */
internal class TCMChatService(private val environment: ENV) {
    suspend fun blockUser(organizationId: String, userId: String): TCMChatModerationResultBody {
        val serializer = TCMChatModerationResultBody.serializer()
        try {
            val result = TCMTHubManager.client.post<TCMCoreAPIResponse>(
                environment.endpointUrl,
                "organizations/$organizationId/users/$userId/block"
            )
            // On success only the envelope's data field is decoded, not the whole response.
            return fromJSON(serializer, result.data)
        } catch (e: ClientRequestException) {
            // A 4xx response body is parsed as the moderation result; anything else is rethrown
            val code = e.response.status
            val json = e.response.bodyAsText(Charsets.UTF_8)
            // Integer division buckets the status, so 404 gives 4 and is parsed while 502 gives 5
            // and is rethrown.
            if (code.value / 100 != 4) {
                throw e
            }
            // Here the raw body must already have the moderation result's shape, since it is not
            // unwrapped from TCMCoreAPIResponse.
            return fromJSON(serializer, json)
        }
    }

    /**
     * This uses the same request and fallback as blockUser but posts to the unblock path.
     */
    suspend fun unblockUser(organizationId: String, userId: String): TCMChatModerationResultBody {
        val serializer = TCMChatModerationResultBody.serializer()
        try {
            val result = TCMTHubManager.client.post<TCMCoreAPIResponse>(
                environment.endpointUrl,
                "organizations/$organizationId/users/$userId/unblock"
            )
            return fromJSON(serializer, result.data)
        } catch (e: ClientRequestException) {
            val code = e.response.status
            val json = e.response.bodyAsText(Charsets.UTF_8)
            if (code.value / 100 != 4) {
                throw e
            }
            return fromJSON(serializer, json)
        }
    }

    /**
     * This targets one message inside a chat, so the path nests the chat and message ids under the
     * organization.
     */
    suspend fun blockMessage(
        organizationId: String,
        chatId: String,
        messageId: String
    ): TCMChatModerationResultBody {
        val serializer = TCMChatModerationResultBody.serializer()
        try {
            val result = TCMTHubManager.client.post<TCMCoreAPIResponse>(
                environment.endpointUrl,
                "organizations/$organizationId/chats/$chatId/messages/$messageId/block"
            )
            return fromJSON(serializer, result.data)
        } catch (e: ClientRequestException) {
            val code = e.response.status
            val json = e.response.bodyAsText(Charsets.UTF_8)
            if (code.value / 100 != 4) {
                throw e
            }
            return fromJSON(serializer, json)
        }
    }

    /**
     * This mirrors blockMessage with the unblock suffix, and its error handling is identical.
     */
    suspend fun unblockMessage(
        organizationId: String,
        chatId: String,
        messageId: String
    ): TCMChatModerationResultBody {
        val serializer = TCMChatModerationResultBody.serializer()
        try {
            val result = TCMTHubManager.client.post<TCMCoreAPIResponse>(
                environment.endpointUrl,
                "organizations/$organizationId/chats/$chatId/messages/$messageId/unblock"
            )
            return fromJSON(serializer, result.data)
        } catch (e: ClientRequestException) {
            val code = e.response.status
            val json = e.response.bodyAsText(Charsets.UTF_8)
            if (code.value / 100 != 4) {
                throw e
            }
            return fromJSON(serializer, json)
        }
    }

    /**
     * This uses GET instead of POST but decodes into the same moderation result type and applies
     * the same 4xx fallback.
     */
    suspend fun getBlockedUsersList(organizationId: String): TCMChatModerationResultBody {
        val serializer = TCMChatModerationResultBody.serializer()
        try {
            val result = TCMTHubManager.client.get<TCMCoreAPIResponse>(
                environment.endpointUrl,
                "organizations/$organizationId/users/blocked"
            )
            return fromJSON(serializer, result.data)
        } catch (e: ClientRequestException) {
            val code = e.response.status
            val json = e.response.bodyAsText(Charsets.UTF_8)
            if (code.value / 100 != 4) {
                throw e
            }
            return fromJSON(serializer, json)
        }
    }
}
