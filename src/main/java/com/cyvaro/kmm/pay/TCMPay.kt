package com.cyvaro.kmm.pay

import com.cyvaro.kmm.core.net.TCMCoreAPIBasicAuth
import com.cyvaro.kmm.core.net.TCMCoreAPIResponse
import com.cyvaro.kmm.core.net.TCMCoreClient
import com.cyvaro.kmm.core.net.fromJSON
import com.cyvaro.kmm.core.net.toJSON
import com.cyvaro.kmm.thub.TCMTHubManager
import com.vallenor.library.LibApplication
import com.vallenor.library.R

import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.Parameters

class TCMPay(private val environment: ENV) {
    /**
     * Each environment pairs a pay base URL with a giving base URL, so changing ENV moves both
     * hosts together. Both are on the app's server (the setting config_server_url).
     */
    enum class ENV(val payUrl: String, val givingUrl: String) {
        PRODUCTION(serverUrl("pay/v1"), serverUrl("giving/v1")),
        QA(serverUrl("qa/pay/v1"), serverUrl("qa/giving/v1"))
    }

    suspend fun captureOrder(orgId: String, orderId: String): TCMPayOrderResponse {
        // Capture is a PATCH on an existing order. The outer .data is the raw body, and the inner
        // one unwraps the response envelope.
        return fromJSON(TCMPayOrderResponseBody.serializer(), TCMTHubManager.client.patch(environment.payUrl, "organizations/$orgId/orders/$orderId", headers = apiVersionHeaders).data).data
    }

    suspend fun confirmStripePayment(
            stripeApiToken: String,
            paymentIntent: String,
            clientSecret: String,
            paymentMethod: String
    ): TCMCoreAPIResponse {
        // Stripe is called directly through TCMCoreClient rather than the THub client, so this
        // request sends no apiVersionHeaders and ignores the chosen environment; its address is
        // the setting of TCMPayStripe.
        return TCMCoreClient.postForm(
                url = TCMPayStripe.apiUrl,
                endpoint = "payment_intents/$paymentIntent/confirm",
                body = FormDataContent(Parameters.build {
                    // Stripe's API takes form-encoded bodies, so the payment method goes as a form
                    // field, not JSON.
                    append("payment_method", paymentMethod)
                }),
                // Stripe takes the API token as the basic-auth user with an empty password
                auth = TCMCoreAPIBasicAuth(stripeApiToken, "")
        )
    }

    /**
     * Donor info is read from the giving host, not the pay host, and the request takes no org id.
     */
    suspend fun fetchDonorInfo(): TCMPayDonorInfo {
        return fromJSON(TCMPayDonorInfoResponse.serializer(), TCMTHubManager.client.get(environment.givingUrl, "donors", headers = apiVersionHeaders).data).data
    }

    suspend fun getCategories(orgId: String): List<TCMPayCategory> {
        return fromJSON(TCMPayCategoryResponse.serializer(), TCMTHubManager.client.get(environment.payUrl, "organizations/$orgId/categories", headers = apiVersionHeaders).data).data
    }

    suspend fun getLocations(orgId: String): List<TCMPayStoreLocation> {
        return fromJSON(TCMPayLocationsResponseBody.serializer(), TCMTHubManager.client.get(environment.payUrl, "organizations/$orgId/locations", headers = apiVersionHeaders).data).data
    }

    suspend fun getOrders(orgId: String): List<TCMPayOrder> {
        return fromJSON(TCMOrdersListResponse.serializer(), TCMTHubManager.client.get(environment.payUrl, "organizations/$orgId/orders", headers = apiVersionHeaders).data).data
    }

    suspend fun getProducts(orgId: String): List<TCMPayProduct> {
        return fromJSON(TCMPayProductResponse.serializer(), TCMTHubManager.client.get(environment.payUrl, "organizations/$orgId/products", headers = apiVersionHeaders).data).data
    }

    suspend fun placeOrder(orgId: String, order: TCMPayOrder): TCMPayOrderResponse {
        // The order is wrapped in TCMPayOrderPayload before encoding, so the body is sent as that
        // envelope rather than the bare order.
        return fromJSON(TCMPayOrderResponseBody.serializer(), TCMTHubManager.client.post(environment.payUrl, "organizations/$orgId/orders", body = toJSON(TCMPayOrderPayload.serializer(), TCMPayOrderPayload(order)), headers = apiVersionHeaders).data).data
    }
}

private fun serverUrl(path: String): String =
        LibApplication.getInstance().getString(R.string.config_server_url).removeSuffix("/") + "/" + path
