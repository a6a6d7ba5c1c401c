/*
 * Fetches, builds and changes people groups for a church through a Retrofit group service, and
 * returns every outcome as an Either with an ErrorResult on the left instead of throwing. Each
 * call first requires a logged-in THubManager user, then sends its bearer token and the church's
 * organization id; calls that change data also check the caller's leader or join state locally
 * before any request. Server DTOs become PeopleGroup objects through createGroupFromDTO, which
 * also hands each member to AppsUsersRepository. Several calls parse 4xx error bodies into the
 * normal response DTO so the server's error text reaches the caller, while other failures end as a
 * "Connection Error". Join, leave, promote and remove finish by reloading the group with getGroup,
 * so the caller gets the server's state.
 */
package com.vallenor.library.features.peoplegroups

import android.util.Log
import arrow.core.Either
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.features.thub.AppsUsersRepository
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Church
import com.vallenor.library.model.GroupMeeting
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.model.RealPeopleGroupMember
import com.vallenor.library.model.User
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.repository.ListResult
import com.vallenor.library.repository.RetrofitServiceBuilder
import com.squareup.moshi.JsonDataException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Date

/**
 * Compared against PlainResponseDTO.result; any other value, including null, counts as not
 * succeeded.
 */
private const val SUCCESS = "success"

/**
 * Singleton feed source for the groups area; the whole list comes from loadInitial, because
 * loadPage always fails.
 */
object AppsGroupsRepository : FeedRepository<PeopleGroupsArea, PeopleGroup> {

    /**
     * Log tag for the "no response body" errors below.
     */
    private val TAG = AppsGroupsRepository::class.java.simpleName
    private const val DEBUG = false

    /**
     * One service instance shared by every request in this object, resolved when the object is
     * first used.
     */
    private val DATA_SERVICE = RetrofitServiceBuilder.appsGroupService

    /**
     * Builds the complete list in one request; lastUpdated is not used, the result's timestamp is
     * the current time and its count equals the list size.
     */
    override suspend fun loadInitial(area: PeopleGroupsArea, lastUpdated: Date?): Either<ErrorResult, ListResult<PeopleGroup>> {
        val user = THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        val church = area.church
        try {
            // The inner try turns an HttpException into a parsed DTO (4xx), null (4xx with a
            // missing or unparseable body) or a rethrow that reaches the outer catch (any other
            // status).
            val responseDTO: GetGroupsResponseDTO? = try {
                DATA_SERVICE.getGroupsList(THubManager.bearerToken, church.requireOrganizationId())
            } catch (e: HttpException) {
                e.printStackTrace()
                val errorResponse = e.response()!!
                // Integer division picks the status class, e.g. 404 / 100 = 4 is parsed, while 500
                // / 100 = 5 is rethrown.
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(GetGroupsResponseDTO::class.java)
                    // With no error body the let is skipped, responseDTO becomes null and the code
                    // falls through to the "Indeterminate error" branch.
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            // JSON that doesn't match the DTO shape yields null instead of failing
                            // the whole call.
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }

            // data is checked before error, so a response that carries both is treated as success.
            if (responseDTO?.data != null) {
                // Pending join requests are loaded once before the loop, and every group is
                // checked against this same set.
                val requesters: Set<String> = area.loadMyRequestToJoin()

                val groupList = mutableListOf<PeopleGroup>()
                // Only groups with showInApp explicitly true are kept; false and null are both
                // dropped.
                responseDTO.data.forEach { groupDTO ->
                    if (groupDTO.showInApp == true) { // Note value can be null
                        // fullDetails false lets the user's own joined record seed joinState, but
                        // the branch below overwrites joinState in every case.
                        val group = createGroupFromDTO(user, church, area, groupDTO, false)

                        // The membership test needs the user's people id; a null id throws here,
                        // and the outer catch returns it as a Connection Error.
                        val peopleUserId = user.peopleUserId!!
                        // Membership takes precedence over a pending request, so a user who is
                        // both a member and a requester shows as JOINED.
                        if (group.isMember(peopleUserId)) {
                            group.joinState = PeopleGroup.JOIN_STATE.JOINED
                        } else if (requesters.contains(group.id)) {
                            group.joinState = PeopleGroup.JOIN_STATE.PENDING_APPROVAL
                        } else {
                            group.joinState = PeopleGroup.JOIN_STATE.NOT_JOINED
                        }
                        // Passes each group to the area so its request bookkeeping matches the
                        // join state chosen here.
                        area.updateMyRequestsGroup(group) // Make sure in area update so is consistent
                        groupList.add(group)
                    }
                }

                return Either.Right(
                    ListResult(
                        groupList,
                        Date(),
                        groupList.size
                    )
                )
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
               Log.e(TAG, "loadInitial() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            // Reached by rethrown non-4xx HttpExceptions, network and parsing failures; all of
            // them return "Connection Error" with the exception's message.
            e.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Always returns Left, so callers must get the full list from loadInitial.
     */
    override suspend fun loadPage(area: PeopleGroupsArea, page: Int): Either<ErrorResult, ListResult<PeopleGroup>> {
        // Groups API does not support paging
        return Either.Left(ErrorResult("Not supported", "This content type does not support pagination."))
    }

    /**
     * Maps one server group to a PeopleGroup. With fullDetails false the user's joined record
     * seeds isJoined; with fullDetails true it starts false, and only the member list can set it.
     * The loop collects leader ids into a set and member ids into a list in server order. When the
     * user's own id appears, it marks the group joined, takes that member's leader flag and copies
     * the avatar colour onto the user. The result always starts with isRefreshed false.
     */
    private fun createGroupFromDTO(user: User, church: Church, area: PeopleGroupsArea, gdto: GroupDTO, fullDetails: Boolean): PeopleGroup {
        var isJoined = if (fullDetails) {
            false
        } else {
            user.isJoined(gdto.id)
        }
        // Stays false unless the user's id is found among the members.
        var amILeader = false

        val leaderIds = mutableSetOf<String>()
        val memberIds = mutableListOf<String>()
        gdto.members.forEach { mdto ->
            if (mdto.isLeader) leaderIds.add(mdto.id)
            // If user.peopleUserId is null, no member matches, so neither the leader flag nor the
            // joined state comes from the list.
            if (mdto.id == user.peopleUserId) {
                amILeader = mdto.isLeader
                isJoined = true
                // Changes the shared user object, so every list load and detail fetch refreshes
                // the user's colour.
                user.avatarColor = mdto.avatarColor // We get our own color
            }
            // The member profile is built from the group member DTO data.
            memberIds.add(mdto.id)
            // The anonymous creator only builds a RealPeopleGroupMember when create() is called on
            // it. It uses the DTO's name and avatar fields and an empty string as the second
            // argument.
            AppsUsersRepository.getMember(mdto.id, object: AppsUsersRepository.MemberCreator {
                override fun create(): PeopleGroupMember {
                    return RealPeopleGroupMember(
                        mdto.id, "",
                        mdto.firstName,
                        mdto.lastName,
                        mdto.avatarImage,
                        mdto.avatarColor)
                }
            })
        }
        // A zero avatarColor counts as unset and falls back to the church theme colour. A null
        // groupChat becomes false. Private and open are set only by an exact enum match, so any
        // other access or status value means not private or not open.
        return PeopleGroup(
            user = user,
            isCompleteProfile = fullDetails,
            groupId = gdto.id,
            church = church,
            areaId = area.id,

            name = gdto.name,
            description = gdto.description,
            avatarImage = gdto.avatarImage,
            avatarColor = if (gdto.avatarColor != 0) gdto.avatarColor else church.themeColor,
            meetingInfo = gdto.meeting?.let { GroupMeeting(it.day, it.time, it.frequency) },
            groupChat = gdto.groupChat ?: false,   // Can be null
            isPrivateGroup = gdto.groupAccess == GroupAccess.PRIVATE,
            isOpenGroup = gdto.status == GroupStatus.OPEN,

            joinState = if (isJoined) PeopleGroup.JOIN_STATE.JOINED else PeopleGroup.JOIN_STATE.NOT_JOINED,
            amILeader = amILeader,
            isRefreshed = false,

            memberCount = gdto.memberCount,
            leaderIds = leaderIds,
            memberIds = memberIds
        )
    }

    /**
     * Serializes the JSON object with toString() into a UTF-8 application/json request body.
     */
    private fun createRequestBody(dataObject: JSONObject? = null): RequestBody {
        return dataObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
    }

    /**
     * Leader-only: a missing user or a non-leader fails locally, with no request sent. Any
     * response whose error is null gives Right(true). HTTP errors are not parsed here, so every
     * failing status becomes a Connection Error.
     */
    suspend fun acceptJoinRequest(group: PeopleGroup, requestId: String): Either<ErrorResult, Boolean> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        val church = group.church
        if (!group.amILeader) return Either.Left(ErrorResult("Error", "You are not a leader of this group."))
        try {
            val responseDTO = DATA_SERVICE.acceptGroupsRequests(
                THubManager.bearerToken, church.requireOrganizationId(), group.id, requestId)

            if (responseDTO.error == null) {
                return Either.Right(true)
            } else {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Same checks and result mapping as acceptJoinRequest, but sent to the decline endpoint.
     */
    suspend fun declineJoinRequest(group: PeopleGroup, requestId: String): Either<ErrorResult, Boolean> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        val church = group.church
        if (!group.amILeader) return Either.Left(ErrorResult("Error", "You are not a leader of this group."))
        try {
            val responseDTO = DATA_SERVICE.declineGroupsRequests(
                THubManager.bearerToken, church.requireOrganizationId(), group.id, requestId)

            if (responseDTO.error == null) {
                return Either.Right(true)
            } else {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Fetches full details and builds the group with fullDetails true, so the joined state comes
     * only from the returned member list. The church must hold a PeopleGroupsArea under this type
     * key. The cast runs before the try, so a failure there reaches the caller instead of becoming
     * a Left.
     */
    suspend fun getGroup(group: PeopleGroup): Either<ErrorResult, PeopleGroup> {
        val user = THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        val church = group.church
        val area = church.getAreaByType("peoplegroups") as PeopleGroupsArea
        try {
            val responseDTO: GetGroupDetailsResponseDTO? = try {
                DATA_SERVICE.getGroupDetails(THubManager.bearerToken, church.requireOrganizationId(), group.id)
            } catch (e: HttpException) {
                val errorResponse = e.response()!!
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(GetGroupDetailsResponseDTO::class.java)
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }

            if (responseDTO?.data != null) {
                return Either.Right(createGroupFromDTO(user, church, area, responseDTO.data, true))
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
                Log.e(TAG, "getGroup() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Members only. Events whose action is UNKNOWN are dropped, and the rest are sorted newest
     * start date first. 4xx bodies are not parsed here, so any HTTP error becomes a Connection
     * Error.
     */
    suspend fun getGroupEvents(group: PeopleGroup): Either<ErrorResult, List<GroupEventDTO>> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        val church = group.church
        if (!group.isJoined) return Either.Left(ErrorResult("Error", "You are not a member of this group."))    // Only can see if member
        try {
            val responseDTO = DATA_SERVICE.getGroupEvents(THubManager.bearerToken, church.requireOrganizationId(), group.id)
            if (responseDTO.data != null) {
                return Either.Right(responseDTO.data.filter {
                    it.details.action != GroupEventAction.UNKNOWN // (skip invalid data)
                }.sortedByDescending { it.details.startDate } )
            } else {
                // A null data field is expected to come with an error field, which becomes the
                // ErrorResult title.
                return Either.Left(ErrorResult(responseDTO.error!!, responseDTO.message))
            }
        } catch(e: Exception) {
            e.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Returns the organization's join requests exactly as received; the client makes no leader
     * check here.
     */
    suspend fun getGroupPendingRequests(church: Church): Either<ErrorResult, List<GroupJoinRequestDTO>> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        try {
            val responseDTO = DATA_SERVICE.getGroupsRequests(THubManager.bearerToken, church.requireOrganizationId())
            if (responseDTO.data != null) {
                return Either.Right(responseDTO.data)
            } else {
                return Either.Left(ErrorResult(responseDTO.error!!, responseDTO.message))
            }
        } catch(e: Exception) {
            e.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Reduces the user's own requests to their group ids, e.g. requests for groups "a" and "b"
     * give ["a", "b"], the kind of set loadInitial compares against.
     */
    suspend fun getMyRequestsToJoinGroupsIds(church: Church): Either<ErrorResult, List<String>> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        try {
            val responseDTO = DATA_SERVICE.getMyGroupsRequests(THubManager.bearerToken, church.requireOrganizationId())
            if (responseDTO.data != null) {
                return Either.Right(responseDTO.data.map { it.groupId })
            } else {
                return Either.Left(ErrorResult(responseDTO.error!!, responseDTO.message))
            }
        } catch(e: Exception) {
            e.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Allowed only from NOT_JOINED, so a group in PENDING_APPROVAL is also rejected, with the
     * "already a member" message.
     */
    suspend fun joinGroup(group: PeopleGroup): Either<ErrorResult, PeopleGroup> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        if (group.joinState != PeopleGroup.JOIN_STATE.NOT_JOINED) return Either.Left(ErrorResult("Error", "You are already a member of this group."))
        val church = group.church
        try {
            val responseDTO: PlainResponseDTO? = try {
                DATA_SERVICE.joinGroup(THubManager.bearerToken, church.requireOrganizationId(), group.id)
            } catch (e: HttpException) {
                val errorResponse = e.response()!!
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(PlainResponseDTO::class.java)
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }

            // Only a result equal to SUCCESS counts. The group is then fetched again, and that
            // fetch's own Left or Right becomes this call's result.
            if (responseDTO?.result == SUCCESS) {
                return getGroup(group)  // Call get to update myData
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
                Log.e(TAG, "joinGroup() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Allowed only from JOINED; a pending request cannot be withdrawn through this call.
     */
    suspend fun leaveGroup(group: PeopleGroup): Either<ErrorResult, PeopleGroup> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        if (group.joinState != PeopleGroup.JOIN_STATE.JOINED) return Either.Left(ErrorResult("Error", "You are not a member of this group."))
        val church = group.church
        try {
            val responseDTO: PlainResponseDTO? = try {
                DATA_SERVICE.leaveGroup(THubManager.bearerToken, church.requireOrganizationId(), group.id)
            } catch (e: HttpException) {
                val errorResponse = e.response()!!
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(PlainResponseDTO::class.java)
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }

            if (responseDTO?.result == SUCCESS) {
                return getGroup(group)  // Call get to update myData
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
                Log.e(TAG, "leaveGroup() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Leader-only. isLeader true promotes the member and false demotes them; the member is
     * addressed by peopleUserId.
     */
    suspend fun promoteLeader(group: PeopleGroup, member: PeopleGroupMember, isLeader: Boolean): Either<ErrorResult, PeopleGroup> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        if (!group.amILeader) return Either.Left(ErrorResult("Error", "You are not a leader of this group."))
        val church = group.church
        try {
            // The Boolean is placed into literal JSON, e.g. {"data": {"leader":true}}, and parsed
            // by JSONObject before it is sent.
            val requestBody = createRequestBody(JSONObject("{\"data\": {\"leader\":$isLeader}}"))

            val responseDTO: PlainResponseDTO? = try {
                DATA_SERVICE.promoteLeader(THubManager.bearerToken, church.requireOrganizationId(), group.id, member.peopleUserId, requestBody)
            } catch (e: HttpException) {
                val errorResponse = e.response()!!
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(PlainResponseDTO::class.java)
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }

            // Success reloads the group, so the returned leaderIds and amILeader reflect the
            // change.
            if (responseDTO?.result == SUCCESS) {
                return getGroup(group)  // Call get to update myData
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
                Log.e(TAG, "promoteLeader() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Leader-only. It removes the member by peopleUserId and, on success, returns the group as
     * reloaded by getGroup.
     */
    suspend fun removeMember(group: PeopleGroup, member: PeopleGroupMember): Either<ErrorResult, PeopleGroup> {
        THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        if (!group.amILeader) return Either.Left(ErrorResult("Error", "You are not a leader of this group."))
        val church = group.church
        try {
            val responseDTO: PlainResponseDTO? = try {
                DATA_SERVICE.removeMember(THubManager.bearerToken, church.requireOrganizationId(), group.id, member.peopleUserId)
            } catch (e: HttpException) {
                val errorResponse = e.response()!!
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(PlainResponseDTO::class.java)
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }

            if (responseDTO?.result == SUCCESS) {
                return getGroup(group)  // Call get to update myData
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
                Log.e(TAG, "removeMember() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }

    /**
     * Leader-only. The server replies with the updated details, so the group is built straight
     * from that reply with fullDetails true, with no extra getGroup call.
     */
    suspend fun updateGroup(group: PeopleGroup, newData: UpdateGroupDataDTO): Either<ErrorResult, PeopleGroup> {
        val user = THubManager.user ?: return Either.Left(ErrorResult("Authentication Error", "Not logged in"))
        if (!group.amILeader) return Either.Left(ErrorResult("Error", "You are not a leader of this group."))
        val church = group.church
        // Same area lookup as getGroup; it runs outside the try, so a failed cast reaches the
        // caller.
        val area = church.getAreaByType("peoplegroups") as PeopleGroupsArea
        try {
            val updateGroupReq = UpdateGroupRequestDTO(newData)
            val responseDTO: GetGroupDetailsResponseDTO? = try {
                DATA_SERVICE.updateGroupDetails(THubManager.bearerToken, church.requireOrganizationId(), group.id, updateGroupReq)
            } catch (e: HttpException) {
                val errorResponse = e.response()!!
                if (errorResponse.code() / 100 == 4) {
                    // 4xx errors return the response body for parsing and proper display.
                    val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(GetGroupDetailsResponseDTO::class.java)
                    errorResponse.errorBody()?.string()?.let {
                        try {
                            jsonAdapter.fromJson(it)
                        } catch (je: JsonDataException) {
                            je.printStackTrace()
                            null
                        }
                    }
                } else {
                    throw e
                }
            }
            // As in getGroup, data is checked first; the error branch covers parsed 4xx bodies
            // that carry an error.
            if (responseDTO?.data != null) {
                return Either.Right(createGroupFromDTO(user, church, area, responseDTO.data, true))
            } else if (responseDTO?.error != null) {
                return Either.Left(ErrorResult(responseDTO.error, responseDTO.message))
            } else {
                Log.e(TAG, "updateGroup() No response body from Apps Groups endpoint!!")
                return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))
            }
        } catch(e: Exception) {
            // Unlike the join, leave, promote and remove calls, this path also prints the stack
            // trace before returning the Connection Error.
            e.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", e.localizedMessage))
        }
    }
}
