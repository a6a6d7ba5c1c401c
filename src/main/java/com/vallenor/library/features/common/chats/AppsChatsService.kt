package com.vallenor.library.features.common.chats

import com.vallenor.library.features.peoplegroups.PlainResponseDTO
import com.vallenor.library.repository.moshi.InstantWithMicroAdapter
import java.lang.reflect.Type
import java.time.ZonedDateTime
import okhttp3.MultipartBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The chats part of the Apps API (base {server}apps/). Every call is made for the signed-in user
 * (Authorization: THubManager.getBearerToken()) in the church's organization; the chat calls also
 * send the chat client's headers ({"client": "groups"} for the groups chats). Paths:
 *
 *  - GET    organizations/{orgId}/chats?limit=                        the user's chats
 *  - GET    organizations/{orgId}/chats/search?keywords=&limit=       messages of any chat
 *  - GET    organizations/{orgId}/chats/{chatId}                      one chat
 *  - GET    organizations/{orgId}/chats/{chatId}/messages?before=&after=&at=&limit=
 *                                                                     messages, newest first
 *  - POST   organizations/{orgId}/chats/{chatId}/messages             send a message
 *  - DELETE organizations/{orgId}/chats/{chatId}/messages/{messageId}
 *  - POST   organizations/{orgId}/chats/{chatId}/messages/{messageId}/reactions
 *  - PUT    organizations/{orgId}/chats/{chatId}/messages/{messageId}/read   last read message
 *  - POST   organizations/{orgId}/chats/{chatId}/media                multipart part "file"
 *  - POST   organizations/{orgId}/chats/pusher/auth/private           Pusher channel authorization
 *  - POST   organizations/{orgId}/chats/pusher/auth/presence          Pusher presence channel authorization
 *
 * Dates in queries are ISO-8601 instants in UTC. The Pusher authorizations answer Pusher's auth
 * JSON, which is handed on as text.
 */
interface AppsChatsService {

    @GET("organizations/{orgId}/chats")
    suspend fun getChatsList(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Query("limit") limit: Int
    ): AppsChatsGetChatsResponseDTO

    @GET("organizations/{orgId}/chats/search")
    suspend fun searchMessages(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Query("keywords") keywords: String,
        @Query("limit") limit: Int
    ): AppsChatsMessagesListResponseDTO

    @GET("organizations/{orgId}/chats/{chatId}")
    suspend fun getChat(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String
    ): AppsChatsGetChatInfoResponseDTO

    /** Null dates are left out: without any, the newest messages. */
    @GET("organizations/{orgId}/chats/{chatId}/messages")
    suspend fun getChatMessages(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String,
        @Query("before") before: ZonedDateTime?,
        @Query("after") after: ZonedDateTime?,
        @Query("at") at: ZonedDateTime?,
        @Query("limit") limit: Int
    ): AppsChatsMessagesListResponseDTO

    @POST("organizations/{orgId}/chats/{chatId}/messages")
    suspend fun sendMessage(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String,
        @Body body: AppsChatsMessageBodyDTO
    ): AppsChatsSingleMessageResponseDTO

    @DELETE("organizations/{orgId}/chats/{chatId}/messages/{messageId}")
    suspend fun deleteMessage(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): PlainResponseDTO

    /** Answers the message with its reactions. */
    @POST("organizations/{orgId}/chats/{chatId}/messages/{messageId}/reactions")
    suspend fun reactToMessage(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: AppsChatsMessageReactionBodyDTO
    ): AppsChatsSingleMessageResponseDTO

    /** Answers result "success". */
    @PUT("organizations/{orgId}/chats/{chatId}/messages/{messageId}/read")
    suspend fun updateLastReadMessage(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): PlainResponseDTO

    @Multipart
    @POST("organizations/{orgId}/chats/{chatId}/media")
    suspend fun uploadMedia(
        @Header("Authorization") tHubToken: String,
        @HeaderMap repositoryHeaders: Map<String, String>,
        @Path("orgId") orgId: String,
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part
    ): AppsChatsMediaUploadResponseDTO

    @POST("organizations/{orgId}/chats/pusher/auth/private")
    suspend fun channelAutorizattion(
        @Header("Authorization") tHubToken: String,
        @Path("orgId") orgId: String,
        @Body body: PusherAutorizationRequestDTO
    ): String

    @POST("organizations/{orgId}/chats/pusher/auth/presence")
    suspend fun presenceAutorizattion(
        @Header("Authorization") tHubToken: String,
        @Path("orgId") orgId: String,
        @Body body: PusherAutorizationRequestDTO
    ): String

    companion object {
        /**
         * The service on the Apps API's Retrofit, with the two converters its calls need beyond
         * JSON: text answers (ahead of Moshi, which would read them as JSON strings) and dates in
         * queries.
         */
        fun create(appsRetrofit: Retrofit): AppsChatsService = appsRetrofit.newBuilder()
            .apply { converterFactories().add(0, ScalarsConverterFactory.create()) }
            .addConverterFactory(QueryDatesConverterFactory)
            .build()
            .create(AppsChatsService::class.java)
    }
}

/** Writes ZonedDateTime query values as UTC instants ("2024-05-01T09:30:00.000000Z"). */
private object QueryDatesConverterFactory : Converter.Factory() {
    override fun stringConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, String>? =
        if (type == ZonedDateTime::class.java) {
            Converter<ZonedDateTime, String> { InstantWithMicroAdapter.toJson(it) }
        } else {
            null
        }
}

