package com.cyvaro.kmm.pay

import kotlinx.serialization.Serializable

/** The pay API's version, sent with every request of TCMPay. */
internal val apiVersionHeaders: Map<String, String> = mapOf("Accept-Version" to "1")

/** A store category; a product lists the categories it is in. */
@Serializable
data class TCMPayCategory(val id: String, val name: String)

/** A product of the store: its price in cents and the store location that sells it. */
@Serializable
data class TCMPayProduct(
    val id: String,
    val name: String,
    val unit_price: Int,
    val location_id: String,
    val categories: List<TCMPayCategory>? = null
)

/** A store location of the organization. */
@Serializable
data class TCMPayStoreLocation(val id: String, val name: String)

/** A line of an order: the product, how many and its name. */
@Serializable
data class TCMPayOrderItem(val product_id: String, val quantity: Int, val name: String)

/** An order at a store location; the server gives its id and status ("pending" until captured). */
@Serializable
data class TCMPayOrder(
    val location_id: String,
    val items: List<TCMPayOrderItem>,
    val id: String? = null,
    val status: String? = null
)

/** The body of a new order. */
@Serializable
data class TCMPayOrderPayload(val order: TCMPayOrder)

/** A placed (or captured) order: its id and the client secret of its card payment. */
@Serializable
data class TCMPayOrderResponse(val id: String, val client_secret: String, val status: String? = null)

/** The signed-in user as a donor of the giving service. */
@Serializable
data class TCMPayDonorInfo(val id: String, val email: String? = null)

@Serializable
class TCMPayOrderResponseBody(val data: TCMPayOrderResponse)

@Serializable
class TCMPayDonorInfoResponse(val data: TCMPayDonorInfo)

@Serializable
class TCMPayCategoryResponse(val data: List<TCMPayCategory>)

@Serializable
class TCMPayLocationsResponseBody(val data: List<TCMPayStoreLocation>)

@Serializable
class TCMOrdersListResponse(val data: List<TCMPayOrder>)

@Serializable
class TCMPayProductResponse(val data: List<TCMPayProduct>)

/** A product in the local cart. */
data class TCMPayCartItem(val product: TCMPayProduct, val quantity: Int)

/** A product of an order of the user's history, with the order's status. */
data class TCMPayOrderedItem(val product: TCMPayProduct, val quantity: Int, val status: String)
