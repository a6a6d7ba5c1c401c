package com.vallenor.library.features.peoplegroups

import com.squareup.moshi.Json
import java.time.ZonedDateTime

// The JSON of the Apps groups API (AppsGroupService). Every answer is an envelope
// { "data": ..., "error": "...", "message": "..." }; a 4xx answer carries the same envelope with
// error and message set.

enum class GroupAccess {
    @Json(name = "public") PUBLIC,
    @Json(name = "private") PRIVATE
}

enum class GroupStatus {
    @Json(name = "open") OPEN,
    @Json(name = "closed") CLOSED
}

class GroupMeetingDTO(
    val day: String? = null,
    val time: String? = null,
    val frequency: String? = null
)

class GroupMemberDTO(
    /** The member's People id. */
    val id: String,
    @Json(name = "leader") val isLeader: Boolean = false,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarImage: String? = null,
    /** ARGB; 0 when the member has none. */
    val avatarColor: Int = 0
)

class GroupDTO(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val avatarImage: String? = null,
    /** ARGB; 0 when the group has none (the church's theme colour is used then). */
    val avatarColor: Int = 0,
    val meeting: GroupMeetingDTO? = null,
    val groupChat: Boolean? = null,
    val groupAccess: GroupAccess = GroupAccess.PUBLIC,
    val status: GroupStatus = GroupStatus.OPEN,
    val memberCount: Int = 0,
    val showInApp: Boolean? = null,
    val members: List<GroupMemberDTO> = emptyList()
)

class GetGroupsResponseDTO(
    val data: List<GroupDTO>? = null,
    val error: String? = null,
    val message: String? = null
)

class GetGroupDetailsResponseDTO(
    val data: GroupDTO? = null,
    val error: String? = null,
    val message: String? = null
)

/** The answer of the calls that change something: result "success", or error and message. */
class PlainResponseDTO(
    val result: String? = null,
    val error: String? = null,
    val message: String? = null
)

/** The fields a leader may change in a group; only the ones set are sent. */
class UpdateGroupDataDTO(
    val name: String? = null,
    val description: String? = null,
    val avatarImage: String? = null,
    val meeting: GroupMeetingDTO? = null
)

class UpdateGroupRequestDTO(val data: UpdateGroupDataDTO)

/** Someone's request to join a private group, as its leaders see it. */
class GroupJoinRequestDTO(
    val id: String,
    val groupId: String,
    /** The People id of who asked. */
    val peopleUserId: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatarImage: String? = null,
    val createdAt: ZonedDateTime? = null
)

class GetGroupJoinRequestsResponseDTO(
    val data: List<GroupJoinRequestDTO>? = null,
    val error: String? = null,
    val message: String? = null
)

/** The answer of accepting or declining a join request: success when error is null. */
class GroupJoinRequestActionResponseDTO(
    val error: String? = null,
    val message: String? = null
)

enum class GroupEventAction {
    JOIN, LEAVE, UNKNOWN;

    companion object {
        /** The action of its JSON name ("join", "leave"); UNKNOWN for any other. */
        fun fromName(name: String?): GroupEventAction =
            values().firstOrNull { it != UNKNOWN && it.name.equals(name, ignoreCase = true) } ?: UNKNOWN
    }
}

class GroupEventActorDTO(
    val peopleUserId: String,
    val firstName: String? = null,
    val lastName: String? = null
)

class GroupEventDetailsDTO(
    @Json(name = "action") val actionName: String? = null,
    val startDate: ZonedDateTime
) {
    /** Unknown action names read as UNKNOWN, so newer server events are skipped, not fatal. */
    val action: GroupEventAction
        get() = GroupEventAction.fromName(actionName)
}

/** Something that happened in a group (someone joined or left), newest first. */
class GroupEventDTO(
    val id: String,
    val details: GroupEventDetailsDTO,
    val actionBy: GroupEventActorDTO? = null
) {
    val action: GroupEventAction
        get() = details.action
}

class GetGroupEventsResponseDTO(
    val data: List<GroupEventDTO>? = null,
    val error: String? = null,
    val message: String? = null
)
