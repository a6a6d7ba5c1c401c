/*
 * Each public call runs one Retrofit request, sent with THubManager's bearer token and the
 * church's organization id, through call, which turns it into an Either instead of throwing. An
 * answer whose error field is set becomes a Left even with a 2xx status. getAllSubscriptions and
 * subscribeToChannel also need a data payload, else they fail as "Indeterminate Error" with the
 * answer's message, while unsubscribeToChannel maps any success to true.
 */
package com.vallenor.library.notifications

import arrow.core.Either
import arrow.core.flatMap
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.RetrofitServiceBuilder
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import retrofit2.HttpException
import java.io.IOException
import java.time.ZonedDateTime

/**
 * The signed-in user's push channel subscriptions in the church's organization. A 4xx answer is
 * reported with the error and message of its body; a 5xx, a broken body or a network failure is
 * a "Connection Error".
 */
object NotificationsRepository {

    /**
     * Built once, when the object is first used, and shared by the three calls.
     */
    private val DATA_SERVICE = RetrofitServiceBuilder.notificationsService

    /** The subscriptions whose channel starts with channelPrefix. */
    suspend fun getAllSubscriptions(church: Church, channelPrefix: String): Either<ErrorResult, List<NotificationsSubscriptionItemDTO>> =
        call(NotificationsSubscriptionsResponseDTO::class.java, { it.error }, { it.message }) {
            DATA_SERVICE.getSubscriptions(THubManager.bearerToken, church.requireOrganizationId(), channelPrefix)
        }.flatMap { response ->
            response.data?.let { Either.Right(it) } ?: Either.Left(ErrorResult("Indeterminate Error", response.message))
        }

    /** Subscribes to the channel with the window [validFrom, validUntil] (null: unbounded). */
    suspend fun subscribeToChannel(church: Church, channel: String, validFrom: ZonedDateTime?, validUntil: ZonedDateTime?): Either<ErrorResult, NotificationsSubscriptionItemDTO> =
        call(NotificationsSubscriptionResponseDTO::class.java, { it.error }, { it.message }) {
            DATA_SERVICE.subscribe(THubManager.bearerToken, church.requireOrganizationId(), NotificationsSubscriptionBodyDTO(channel, validFrom, validUntil))
        }.flatMap { response ->
            response.data?.let { Either.Right(it) } ?: Either.Left(ErrorResult("Indeterminate Error", response.message))
        }

    /**
     * A success needs no data payload here: any answer without an error field is Right(true).
     */
    suspend fun unsubscribeToChannel(church: Church, subscriptionId: String): Either<ErrorResult, Boolean> =
        call(NotificationsSubscriptionResponseDTO::class.java, { it.error }, { it.message }) {
            DATA_SERVICE.unsubscribe(THubManager.bearerToken, church.requireOrganizationId(), subscriptionId)
        }.map { true }

    /**
     * type is used only to parse a 4xx error body with Moshi; error and message read the envelope
     * of both a normal answer and a parsed error body.
     */
    private suspend fun <T : Any> call(type: Class<T>, error: (T) -> String?, message: (T) -> String?, request: suspend () -> T): Either<ErrorResult, T> {
        return try {
            val response = request()
            val responseError = error(response)
            // For example an answer with error "forbidden" and message "No access" gives
            // Left(ErrorResult("forbidden", "No access")).
            if (responseError != null) Either.Left(ErrorResult(responseError, message(response))) else Either.Right(response)
        } catch (e: HttpException) {
            val errorResponse = e.response()
            // Integer division picks the status class: 404 / 100 = 4 parses the body, 503 / 100 =
            // 5 skips it.
            val body = if (e.code() / 100 == 4) {
                // 4xx: the body carries the reason to show
                errorResponse?.errorBody()?.string()?.let {
                    try {
                        // A body that is not the envelope's JSON gives null, so the 4xx is then
                        // reported as Connection Error.
                        RetrofitServiceBuilder.moshi.adapter(type).fromJson(it)
                    } catch (je: JsonDataException) {
                        null
                    } catch (je: JsonEncodingException) {
                        null
                    }
                }
            } else null
            if (body != null) {
                Either.Left(ErrorResult(error(body) ?: "Indeterminate Error", message(body)))
            } else {
                // e.message() is the HTTP status message of the response.
                Either.Left(ErrorResult("Connection Error", e.message()))
            }
        } catch (e: IOException) {
            // Moshi's JsonEncodingException is an IOException, so a malformed success body lands
            // here too; other exceptions, cancellation included, reach the caller.
            Either.Left(ErrorResult("Connection Error", e.message))
        } catch (e: JsonDataException) {
            Either.Left(ErrorResult("Connection Error", e.message))
        }
    }
}
