/*
 * Fetches People users of an organization from the app server's apps/ API in three ways: one user
 * by id, a text search, or several users by comma-joined ids. Each call is a suspend GET on the
 * one Ktor client kept in the companion. It sends the signed-in user's bearer token, which is read
 * from THubManager at call time. The JSON body is decoded into a wrapper whose fields default to
 * null when absent, and Ktor's default of not expecting success means an error status is decoded
 * the same way.
 */
package com.cyvaro.kmm.apps

import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.thub.THubManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The server environments of the Apps API. */
enum class ENV { PRODUCTION, QA }

/**
 * The users part of the Apps API ({server}apps/), called for the signed-in user
 * (Authorization: THubManager.bearerToken):
 * - GET organizations/{organizationId}/users/{userId}
 * - GET organizations/{organizationId}/users?search={query}
 * - GET organizations/{organizationId}/users?ids={id,id,...}
 * Each answers { "data": ... }.
 */
class TCMAppsService(val environment: ENV) {

    /**
     * peopleUserId is the one field with no default, so a user object without it fails the whole
     * decode; missing names become "" and a missing avatarColor becomes 0.
     */
    @Serializable
    class AppsUser(
        val peopleUserId: String,
        val tHubUserId: String? = null,
        val firstName: String = "",
        val lastName: String = "",
        val avatar: String? = null,
        val avatarColor: Int = 0
    )

    /**
     * Every field is optional, so both a success body and an error body decode; callers test data
     * for null.
     */
    @Serializable
    class UserResponse(val data: AppsUser? = null, val error: String? = null, val message: String? = null)

    @Serializable
    class UsersResponse(val data: List<AppsUser>? = null, val error: String? = null, val message: String? = null)

    // Both environments are the app's own server (R.string.config_server_url).
    private val baseUrl: String =
        LibApplication.getInstance().getString(R.string.config_server_url).removeSuffix("/") + "/apps/"

    /**
     * With organizationId "o1" and userId "u2" this requests
     * {server}/apps/organizations/o1/users/u2.
     */
    suspend fun getUser(organizationId: String, userId: String): UserResponse =
        client.get(baseUrl + "organizations/$organizationId/users/$userId") {
            // The token is read on each call, so a token replaced between calls is used by the
            // next request.
            header(HttpHeaders.Authorization, THubManager.bearerToken)
        }.body()

    suspend fun searchUsers(organizationId: String, query: String): UsersResponse =
        client.get(baseUrl + "organizations/$organizationId/users") {
            header(HttpHeaders.Authorization, THubManager.bearerToken)
            // Ktor URL-encodes the query value, so spaces or symbols in the search text need no
            // escaping here.
            parameter("search", query)
        }.body()

    /** userIds: People ids joined with ",". */
    suspend fun getUsersList(organizationId: String, userIds: String): UsersResponse =
        client.get(baseUrl + "organizations/$organizationId/users") {
            header(HttpHeaders.Authorization, THubManager.bearerToken)
            parameter("ids", userIds)
        }.body()

    private companion object {
        // A single client is shared by every instance of the service, since it lives in the
        // companion.
        val client = HttpClient(OkHttp) {
            install(ContentNegotiation) {
                // ignoreUnknownKeys lets the server add fields without breaking decoding.
                json(Json { ignoreUnknownKeys = true })
            }
        }
    }
}
