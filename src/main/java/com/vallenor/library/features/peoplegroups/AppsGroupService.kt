/*
 * Declares the suspend Retrofit calls for listing groups, reading and editing one group, joining
 * and leaving, managing members, reading a group's events and handling join requests. Each call
 * takes the bearer token as its Authorization header and the organization id as the first path
 * segment, with group, member or request ids filling later segments. Answers decode into envelope
 * classes with nullable data beside error and message. With a suspend call returning a body type,
 * Retrofit throws HttpException on a non-2xx answer, so that envelope then sits in the exception's
 * error body.
 */
package com.vallenor.library.features.peoplegroups

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The groups part of the Apps API (base {server}apps/). Every call is made for the signed-in user
 * (Authorization: THubManager.bearerToken) in the church's organization.
 */
interface AppsGroupService {

    /**
     * The groups arrive in GetGroupsResponseDTO.data, which may be null, so callers check it
     * together with error.
     */
    @GET("organizations/{organizationId}/groups")
    suspend fun getGroupsList(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String
    ): GetGroupsResponseDTO

    /**
     * The single group includes its members list, which decodes to an empty list when the JSON
     * omits it.
     */
    @GET("organizations/{organizationId}/groups/{groupId}")
    suspend fun getGroupDetails(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String
    ): GetGroupDetailsResponseDTO

    /**
     * The body wraps the changed fields in a data object; the answer decodes as the same details
     * envelope as getGroupDetails.
     */
    @PUT("organizations/{organizationId}/groups/{groupId}")
    suspend fun updateGroupDetails(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String,
        @Body request: UpdateGroupRequestDTO
    ): GetGroupDetailsResponseDTO

    /**
     * No body is sent; PlainResponseDTO.result tells success, or error and message tell why not.
     */
    @POST("organizations/{organizationId}/groups/{groupId}/join")
    suspend fun joinGroup(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String
    ): PlainResponseDTO

    /**
     * Mirrors joinGroup on the leave path, with the same body-less request and PlainResponseDTO
     * answer.
     */
    @POST("organizations/{organizationId}/groups/{groupId}/leave")
    suspend fun leaveGroup(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String
    ): PlainResponseDTO

    /**
     * peopleUserId is the member's People id, as in GroupMemberDTO.id.
     */
    @DELETE("organizations/{organizationId}/groups/{groupId}/members/{peopleUserId}")
    suspend fun removeMember(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String,
        @Path("peopleUserId") peopleUserId: String
    ): PlainResponseDTO

    /** Body {"data": {"leader": true|false}}. */
    @PUT("organizations/{organizationId}/groups/{groupId}/members/{peopleUserId}")
    suspend fun promoteLeader(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String,
        @Path("peopleUserId") peopleUserId: String,
        @Body body: RequestBody
    ): PlainResponseDTO

    /**
     * Each event's action is read from its name, so unknown actions arrive as UNKNOWN rather than
     * failing the decode.
     */
    @GET("organizations/{organizationId}/groups/{groupId}/events")
    suspend fun getGroupEvents(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String
    ): GetGroupEventsResponseDTO

    /** The pending join requests of the groups the user leads. */
    @GET("organizations/{organizationId}/group-requests")
    suspend fun getGroupsRequests(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String
    ): GetGroupJoinRequestsResponseDTO

    /** The user's own pending join requests. */
    @GET("organizations/{organizationId}/group-requests/mine")
    suspend fun getMyGroupsRequests(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String
    ): GetGroupJoinRequestsResponseDTO

    /**
     * groupId and requestId come from a GroupJoinRequestDTO's groupId and id.
     */
    @POST("organizations/{organizationId}/groups/{groupId}/requests/{requestId}/accept")
    suspend fun acceptGroupsRequests(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String,
        @Path("requestId") requestId: String
    ): GroupJoinRequestActionResponseDTO

    /**
     * Same path as accept but for the last segment; the answer counts as success when error is
     * null.
     */
    @POST("organizations/{organizationId}/groups/{groupId}/requests/{requestId}/decline")
    suspend fun declineGroupsRequests(
        @Header("Authorization") bearerToken: String,
        @Path("organizationId") organizationId: String,
        @Path("groupId") groupId: String,
        @Path("requestId") requestId: String
    ): GroupJoinRequestActionResponseDTO
}
