/*
 * Creates each Apps API service once, when this object is first used, from one shared Retrofit
 * instance. Properties initialize in declaration order, so moshi must stay above appsRetrofit, and
 * the application instance must already exist before the first access.
 */
package com.vallenor.library.repository

import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.common.chats.AppsChatsService
import com.vallenor.library.features.peoplegroups.AppsGroupService
import com.vallenor.library.features.thub.AppsUserDataService
import com.vallenor.library.notifications.AppsDevicesService
import com.vallenor.library.notifications.NotificationsService
import com.vallenor.library.repository.moshi.InstantWithMicroAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the Retrofit services of the Apps API, found under "apps/" of the app's server
 * (R.string.config_server_url). They share one Moshi and the app's OkHttp client.
 */
object RetrofitServiceBuilder {

    /**
     * Retrofit rejects a base URL whose path does not end in "/", so the trailing slash is
     * required.
     */
    private const val APPS_API_PATH = "apps/"

    /**
     * Moshi tries adapters in the order they were added, so the ZonedDateTime adapter wins over
     * the reflective Kotlin factory.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(InstantWithMicroAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()

    private val appsRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(LibApplication.getInstance().getString(R.string.config_server_url) + APPS_API_PATH)
        .client(HttpClientFactory.client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val appDevicesService: AppsDevicesService = appsRetrofit.create(AppsDevicesService::class.java)

    val notificationsService: NotificationsService = appsRetrofit.create(NotificationsService::class.java)

    val appsUserDataService: AppsUserDataService = appsRetrofit.create(AppsUserDataService::class.java)

    val appsGroupService: AppsGroupService = appsRetrofit.create(AppsGroupService::class.java)

    val appsChatsService: AppsChatsService = AppsChatsService.create(appsRetrofit)
}
