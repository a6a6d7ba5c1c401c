package com.vallenor.library.features.thub

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PUT

/**
 * The signed-in user's app data kept by the Apps API, so it follows the user to other devices.
 */
interface AppsUserDataService {

    @PUT("users/me/appdata")
    suspend fun saveAppData(@Header("Authorization") tHubToken: String, @Body body: AppsUserDataBodyDTO)
}

/** The user's app data of one church: the ids of the alerts read and archived. */
data class AppsUserDataBodyDTO(
    val church_id: String,
    val read_alerts: List<String>,
    val archived_alerts: List<String>
)
