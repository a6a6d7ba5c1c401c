package com.vallenor.library.notifications

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The push channel subscriptions of the signed-in user (Apps API). tHubToken is the
 * Authorization header value.
 */
interface NotificationsService {

    @GET("organizations/{orgId}/notifications/subscriptions")
    suspend fun getSubscriptions(
        @Header("Authorization") tHubToken: String,
        @Path("orgId") orgId: String,
        @Query("channel_prefix") channelPrefix: String
    ): NotificationsSubscriptionsResponseDTO

    /** Creates the subscription of the channel, or replaces its window when it exists. */
    @POST("organizations/{orgId}/notifications/subscriptions")
    suspend fun subscribe(
        @Header("Authorization") tHubToken: String,
        @Path("orgId") orgId: String,
        @Body body: NotificationsSubscriptionBodyDTO
    ): NotificationsSubscriptionResponseDTO

    @DELETE("organizations/{orgId}/notifications/subscriptions/{subscriptionId}")
    suspend fun unsubscribe(
        @Header("Authorization") tHubToken: String,
        @Path("orgId") orgId: String,
        @Path("subscriptionId") subscriptionId: String
    ): NotificationsSubscriptionResponseDTO
}
