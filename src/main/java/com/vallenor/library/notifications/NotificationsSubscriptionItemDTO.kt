package com.vallenor.library.notifications

import java.time.ZonedDateTime

/**
 * One subscription of the signed-in user to a push channel. The window [validFrom, validUntil]
 * says when pushes of the channel are delivered: null/null is always, a validUntil in the past is
 * never (muted), a validFrom in the future is muted until then.
 */
data class NotificationsSubscriptionItemDTO(
    val id: String,
    val userId: String,
    val channel: String,
    val organizationId: String,
    var validFrom: ZonedDateTime? = null,
    var validUntil: ZonedDateTime? = null,
    val createdAt: ZonedDateTime? = null,
    val updatesAt: ZonedDateTime? = null
)

/** The body of a subscribe call. */
data class NotificationsSubscriptionBodyDTO(
    val channel: String,
    val validFrom: ZonedDateTime?,
    val validUntil: ZonedDateTime?
)

/** The Apps API envelope of the subscription calls. */
data class NotificationsSubscriptionsResponseDTO(
    val data: List<NotificationsSubscriptionItemDTO>? = null,
    val error: String? = null,
    val message: String? = null
)

data class NotificationsSubscriptionResponseDTO(
    val data: NotificationsSubscriptionItemDTO? = null,
    val error: String? = null,
    val message: String? = null
)
