package com.cyvaro.kmm.core.net

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

/**
 * An HTTP client of the KMM services. A request goes to baseUrl + "/" + endpoint; a 4xx answer
 * throws ClientRequestException and a 5xx ServerResponseException (expectSuccess), so callers read
 * error bodies from the exception. Subclasses add their plugins (e.g. bearer auth) in configureClient.
 */
open class TCMCoreBaseClient {

    /** Adds the subclass's plugins to the client; called once, when the first request is made. */
    protected open fun HttpClientConfig<*>.configureClient() {}

    val httpClient: HttpClient by lazy {
        HttpClient(OkHttp) {
            expectSuccess = true
            configureClient()
        }
    }

    /** GET; T = TCMCoreAPIResponse gives the raw body. */
    suspend inline fun <reified T> get(
        baseUrl: String,
        endpoint: String,
        headers: Map<String, String> = emptyMap()
    ): T = receive(httpClient.get(url(baseUrl, endpoint)) { addHeaders(headers) })

    /** POST with an optional JSON text body; T = TCMCoreAPIResponse gives the raw body. */
    suspend inline fun <reified T> post(
        baseUrl: String,
        endpoint: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap()
    ): T = receive(httpClient.post(url(baseUrl, endpoint)) {
        addHeaders(headers)
        body?.let { setBody(TextContent(it, ContentType.Application.Json)) }
    })

    /** GET, the raw body (the untyped call). */
    @JvmName("getResponse")
    suspend fun get(baseUrl: String, endpoint: String, headers: Map<String, String> = emptyMap()): TCMCoreAPIResponse =
        get<TCMCoreAPIResponse>(baseUrl, endpoint, headers)

    /** POST with an optional JSON text body, the raw body (the untyped call). */
    @JvmName("postResponse")
    suspend fun post(baseUrl: String, endpoint: String, body: String? = null, headers: Map<String, String> = emptyMap()): TCMCoreAPIResponse =
        post<TCMCoreAPIResponse>(baseUrl, endpoint, body, headers)

    /** PATCH without a body, the raw body. */
    suspend fun patch(baseUrl: String, endpoint: String, headers: Map<String, String> = emptyMap()): TCMCoreAPIResponse =
        TCMCoreAPIResponse(httpClient.patch(url(baseUrl, endpoint)) { addHeaders(headers) }.bodyAsText())

    @PublishedApi
    internal fun url(baseUrl: String, endpoint: String): String = baseUrl.trimEnd('/') + "/" + endpoint.trimStart('/')

    @PublishedApi
    internal fun HttpRequestBuilder.addHeaders(headers: Map<String, String>) {
        headers.forEach { (name, value) -> header(name, value) }
    }

    @PublishedApi
    internal suspend inline fun <reified T> receive(response: HttpResponse): T =
        if (T::class == TCMCoreAPIResponse::class) {
            TCMCoreAPIResponse(response.bodyAsText()) as T
        } else {
            response.body()
        }
}
