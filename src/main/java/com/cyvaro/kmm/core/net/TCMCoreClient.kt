package com.cyvaro.kmm.core.net

import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

/**
 * The client of the KMM calls made without a THub session, to outside services such as the card
 * payments: form posts with basic auth. Like TCMCoreBaseClient, a 4xx or 5xx answer throws.
 */
object TCMCoreClient : TCMCoreBaseClient() {

    /** POSTs the form to url + "/" + endpoint with the basic credentials; the answer's raw body. */
    suspend fun postForm(url: String, endpoint: String, body: FormDataContent, auth: TCMCoreAPIBasicAuth): TCMCoreAPIResponse =
        TCMCoreAPIResponse(httpClient.post(url(url, endpoint)) {
            basicAuth(auth.user, auth.password)
            setBody(body)
        }.bodyAsText())
}
