package com.cyvaro.kmm.pay

import kotlinx.atomicfu.atomic

object TCMPayDataManager {
    internal val environment = atomic(TCMPay.ENV.PRODUCTION)
    private val _orgId = atomic<String?>(null)
    private val localCart: MutableList<TCMPayCartItem> = mutableListOf()
    private val _allItems = atomic<List<TCMPayProduct>>(listOf())
    private val allItems: List<TCMPayProduct>
        get() = _allItems.value
    private val orgId: String
        get() = _orgId.value!!
    private val payClient get() = TCMPay(environment.value)
    private val _location_id_cache = atomic<String?>(null)

    fun addToCart(item: TCMPayProduct) {
        val oldItem = localCart.find { it.product.id == item.id }
        if (oldItem != null) {
            updateItemQuantity(item.id, oldItem.quantity + 1)
        } else {
            localCart += TCMPayCartItem(item, 1)
        }
    }

    fun clearLocalCart() {
        localCart.clear()
    }

    suspend fun fetchCategoryItems(): List<TCMPayCategory>? =
        payClient.getCategories(orgId).sortedBy { it.name }

    /**
     * Get all items associated with the orgId set up through [setupEnvironment].
     *
     * @param category Allows you to pass an optional PayCategory to filter the list of items. Use a null value to specify all items across all categories.
     * @param searchQuery Allows you to filter the list of items based by product name. Set to null to get the entire list.
     * @param forceRemote Pass `true` to reset the internal list of Items and pull a new list from the network.
     */
    suspend fun fetchItems(category: TCMPayCategory?, forceRemote: Boolean = false, searchQuery: String?): List<TCMPayProduct> {
        // A failed fetch (null) keeps the previous cached list.
        if(allItems.isEmpty() || forceRemote) {
            val remoteItems = payClient.getProducts(orgId)
            if(remoteItems != null) {
                _allItems.value = remoteItems
            }
        }
        return allItems.filter { item ->
            val categoryMatch = category?.let { item.categories?.contains(it) } ?: true
            val queryMatch = searchQuery?.let { item.name.contains(it, ignoreCase = true) } ?: true
            return@filter categoryMatch && queryMatch
        }
    }

    /**
     * Returns the live cart list, so later cart changes show through it.
     */
    fun fetchLocalCart(): List<TCMPayCartItem> = localCart

    suspend fun fetchOrderHistory(): List<TCMPayOrderedItem> {
        val orders = payClient.getOrders(orgId)
        return orders.flatMap { order ->
            order.items.map { item ->
                allItems.find { it.name == item.name }
                    ?.let { TCMPayOrderedItem(it, item.quantity, order.status ?: "") }
            }.filterNotNull()
        }
    }

    fun getCartItemCount(): Int = localCart.sumOf { it.quantity }

    fun getCartTotalCost(): Int = localCart.sumOf { it.product.unit_price * it.quantity }

    /**
     * @param stripePaymentMethod The `id` value that you get when creating a PaymentMethod, with the Stripe SDK.
     */
    suspend fun placeOrder(stripePaymentMethod: String): TCMPayOrderResponse? {
        // An empty cart throws before any network call.
        if (localCart.size == 0) {
            throw Exception("No items in cart to order.")
        }
        // The order's location comes only from the first cart item.
        val locationId = localCart.first().product.location_id
        val orderItems = localCart.map { TCMPayOrderItem(it.product.id, it.quantity, it.product.name) }
        val order = TCMPayOrder(locationId, items = orderItems)
        val orderResponse = payClient.placeOrder(orgId, order) ?: return null
        val stripe_intent = orderResponse.client_secret
        // Stripe client secrets take the form "<intent id>_secret_<secret>", so
        // "pi_123_secret_abc" gives the intent id "pi_123".
        val stripe_intent_id = stripe_intent.split("_secret_")[0]
        val stripePaymentResponse = payClient.confirmStripePayment(stripeApiToken = "", paymentIntent = stripe_intent_id, clientSecret = stripe_intent, paymentMethod = stripePaymentMethod)
        if(stripePaymentResponse == null) {
            // Payment was not confirmed: the order is not captured and the cart is kept
            return orderResponse
        }
        // Capture runs only after the payment is confirmed, and the cart is cleared whatever
        // capture returns.
        val captureResponse = payClient.captureOrder(orgId = orgId, orderId = orderResponse.id)
        clearLocalCart()
        return orderResponse
    }

    fun removeFromCart(item: TCMPayCartItem) {
        localCart.removeAll { it.product.id == item.product.id }
    }

    fun setupEnvironment(environment: TCMPay.ENV, orgId: String) {
        this.environment.value = environment
        this._orgId.value = orgId
    }

    fun updateItemQuantity(productId: String, quantity: Int) {
        val oldItem = localCart.find { it.product.id == productId }
        if (oldItem != null) {
            val index = localCart.indexOf(oldItem)
            // A quantity of zero or less removes the item; an unknown product id changes nothing.
            if (quantity > 0) {
                localCart[index] = TCMPayCartItem(oldItem.product, quantity)
            } else {
                localCart.removeAt(index)
            }
        }
    }
}
