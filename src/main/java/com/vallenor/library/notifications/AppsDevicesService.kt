package com.vallenor.library.notifications

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The devices endpoint of the Apps API. Every action (register, ping, end of session, badge
 * count) is one POST of the device snapshot; its type field tells them apart.
 */
interface AppsDevicesService {

    @POST("devices")
    suspend fun register(@Body body: AppsDevicesBodyDTO)
}
