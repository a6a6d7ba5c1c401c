/*
 * Loads the signed-in user's giving history for a GivingHistoryArea as a single list. loadInitial
 * makes one authorized GET through a shared Ktor client, decodes the JSON into GiftsResponse, and
 * maps each GiftDTO to a GivingHistoryItem of the area's church. A missing sign-in, a non-success
 * status, a body without data, or any exception is returned as Either.Left. loadPage always
 * refuses, because there is never a second page.
 */
package com.vallenor.library.features.thub

import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.GivingHistoryArea
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.repository.ListResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.time.Instant
import java.util.Date

/**
 * The signed-in user's gifts to the church's organization, from the giving history of the Apps API
 * ({server}apps/organizations/{organizationId}/giving/history, Authorization:
 * THubManager.bearerToken), newest first, in one page.
 */
object GivingHistoryRepository : FeedRepository<GivingHistoryArea, GivingHistoryItem> {

    /**
     * Every field except id has a default, so a gift with missing fields still decodes and a
     * missing amount becomes 0.0.
     */
    @Serializable
    class GiftDTO(
        val id: String,
        val currency: String? = null,
        val amount: Double = 0.0,
        val date: String? = null,
        val brand: String? = null,
        val paymentType: String? = null,
        val card4: String? = null,
        val fund: String? = null
    )

    /**
     * Success and error responses share this shape: data on success, and error and message
     * otherwise.
     */
    @Serializable
    class GiftsResponse(val data: List<GiftDTO>? = null, val error: String? = null, val message: String? = null)

    /**
     * With ignoreUnknownKeys, response fields not declared in these classes are skipped instead of
     * failing the decode.
     */
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    override suspend fun loadInitial(area: GivingHistoryArea, lastUpdated: Date?): Either<ErrorResult, ListResult<GivingHistoryItem>> {
        if (!THubManager.isLoggedIn) {
            return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        }
        return try {
            // Removing a trailing slash lets a configured URL with or without one produce a single
            // slash before "apps".
            val baseUrl = LibApplication.getInstance().getString(R.string.config_server_url).removeSuffix("/")
            val response = client.get("$baseUrl/apps/organizations/${area.church.requireOrganizationId()}/giving/history") {
                header(HttpHeaders.Authorization, THubManager.bearerToken)
            }
            // The body is decoded before the status check so that an error response's error and
            // message can be reported. A body that does not decode throws, and the catch below
            // handles it.
            val body = response.body<GiftsResponse>()
            if (!response.status.isSuccess() || body.data == null) {
                Either.Left(ErrorResult(body.error ?: "Error", body.message))
            } else {
                val items = body.data.map {
                    // Dates must be ISO-8601 instants for Instant.parse; a date in any other form
                    // throws and fails the whole load.
                    GivingHistoryItem(area.church, it.id, it.currency, it.amount, it.date?.let { d -> Date.from(Instant.parse(d)) },
                        it.brand, it.paymentType, it.card4, it.fund).apply { areaId = area.id }
                }
                // The current time is returned as the list's update time.
                Either.Right(ListResult(items, Date()))
            }
        } catch (e: Exception) {
            // Every exception, including decoding and date-parsing failures, is reported as a
            // connection error.
            Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    override suspend fun loadPage(area: GivingHistoryArea, page: Int): Either<ErrorResult, ListResult<GivingHistoryItem>> =
        Either.Left(ErrorResult("Not supported", "The giving history comes in one page"))
}
