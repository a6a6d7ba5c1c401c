/*
 * Reads and writes the signed-in user's People profile in an organization through the app server's
 * apps/ API. A caller gets the profile and changes the mutable PeopleProfileUser fields, then PUTs
 * it back, or it PUTs a new picture as an Image. Every call runs on the one shared Ktor client and
 * carries THubManager's current bearer token. The answer is decoded into a ProfileResponse, whose
 * data, error, errors and message are each absent-tolerant. Because kotlinx Json leaves out
 * properties equal to their defaults by default, any profile field still null is omitted from the
 * PUT body rather than sent as null.
 */
package com.cyvaro.kmm.people.profile

import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.thub.THubManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The server environments of the People profile API. */
enum class ENV { PRODUCTION, QA }

/**
 * The signed-in user's People profile in an organization ({server}apps/, Authorization:
 * THubManager.bearerToken):
 * - GET organizations/{organizationId}/profile
 * - PUT organizations/{organizationId}/profile with a PeopleProfileUser
 * - PUT organizations/{organizationId}/profile/image with { "avatarImage": "data:image/jpeg;base64,..." }
 * Each answers a ProfileResponse.
 */
class TCMPeopleProfileService(val environment: ENV) {

    /**
     * Every part of an address is optional, so a partial address decodes and encodes.
     */
    @Serializable
    class Address(
        val lineOne: String? = null,
        val lineTwo: String? = null,
        val city: String? = null,
        val state: String? = null,
        val postCode: String? = null,
        val countryCode: String? = null
    )

    /**
     * Every part of a phone is optional, so a partial phone decodes and encodes.
     */
    @Serializable
    class Phone(val number: String? = null, val countryCode: String? = null)

    /** A new profile picture as a data: URI. */
    @Serializable
    class Image(val avatarImage: String)

    /**
     * id has no default, so a group entry without an id makes the whole response fail to decode.
     */
    @Serializable
    class ProfileGroup(val id: String, val name: String? = null, val description: String? = null)

    /** The profile; dates are ISO "yyyy-MM-dd" text. */
    @Serializable
    class PeopleProfileUser {
        /**
         * The class has a no-argument constructor and var properties, so one decoded profile can
         * be edited in place and sent to updateProfile.
         */
        var id: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var gender: String? = null
        var maritalStatus: String? = null
        var maritalAnniversaryDate: String? = null
        var dateOfBirth: String? = null
        var address: Address? = null
        var avatarImage: String? = null
        var emailAddress: String? = null
        var phone: Phone? = null
        var groups: List<ProfileGroup>? = null
    }

    /**
     * A missing reason decodes as "", so an error object with only a message still decodes.
     */
    @Serializable
    class Error(val reason: String = "", val message: String? = null)

    /**
     * A failure may come as one error object, a list of error strings or a plain message. Callers
     * check data for null before use.
     */
    @Serializable
    class ProfileResponse(
        val data: PeopleProfileUser? = null,
        val error: Error? = null,
        val errors: List<String>? = null,
        val message: String? = null
    )

    // Both environments are the app's own server (R.string.config_server_url).
    private val baseUrl: String =
        LibApplication.getInstance().getString(R.string.config_server_url).removeSuffix("/") + "/apps/"

    /**
     * With organizationId "o1" this requests {server}/apps/organizations/o1/profile.
     */
    suspend fun getProfile(organizationId: String): ProfileResponse =
        client.get(baseUrl + "organizations/$organizationId/profile") {
            header(HttpHeaders.Authorization, THubManager.bearerToken)
        }.body()

    suspend fun updateProfile(organizationId: String, profile: PeopleProfileUser): ProfileResponse =
        client.put(baseUrl + "organizations/$organizationId/profile") {
            header(HttpHeaders.Authorization, THubManager.bearerToken)
            // The JSON content type makes ContentNegotiation's json converter serialize the
            // profile object for setBody.
            contentType(ContentType.Application.Json)
            setBody(profile)
        }.body()

    /**
     * The image goes to the profile/image path; the answer is the same ProfileResponse shape.
     */
    suspend fun updateProfileImage(organizationId: String, image: Image): ProfileResponse =
        client.put(baseUrl + "organizations/$organizationId/profile/image") {
            header(HttpHeaders.Authorization, THubManager.bearerToken)
            contentType(ContentType.Application.Json)
            setBody(image)
        }.body()

    private companion object {
        // A single client is shared by every instance of the service, and it ignores unknown keys
        // in answers.
        val client = HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json(Json { ignoreUnknownKeys = true })
            }
        }
    }
}
