package com.cyvaro.kmm.thub

import com.cyvaro.kmm.core.net.TCMCoreBaseClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import kotlinx.atomicfu.atomic

/**
 * The client of one signed-in THub session. Its requests carry the session's bearer token: the
 * access token the THub service answers auth(sessionToken) with. A 401 fetches a new one the same
 * way; the session token itself is the refresh token.
 */
class TCMTHubClient(private val service: TCMTHubService, val sessionToken: String) : TCMCoreBaseClient() {

    private val bearerTokens = atomic<BearerTokens?>(null)

    override fun HttpClientConfig<*>.configureClient() {
        install(Auth) {
            bearer {
                // read on every request, so a token replaced by refreshToken() is used at once
                cacheTokens = false
                sendWithoutRequest { true }
                loadTokens { bearerTokens.value }
                refreshTokens { this@TCMTHubClient.refreshToken() }
            }
        }
    }

    /** Fetches the session's first bearer token; throws when the server has no such session. */
    @Throws(UserNotAuthenticatedException::class)
    suspend fun initialize() {
        val session = service.auth(sessionToken)
        val token = session.token ?: throw UserNotAuthenticatedException(session.message)
        bearerTokens.value = BearerTokens(token, sessionToken)
    }

    fun getLatestBearerToken(): String? = bearerTokens.value?.accessToken

    /** Fetches a new bearer token for the session; null (and no token kept) when the session has ended. */
    suspend fun refreshToken(): BearerTokens? {
        val tokens = service.auth(sessionToken).token?.let { BearerTokens(it, sessionToken) }
        bearerTokens.value = tokens
        return tokens
    }

    /** Forgets the token and closes the connection pool; the client is not used afterwards. */
    fun logout() {
        bearerTokens.value = null
        httpClient.close()
    }
}
