package com.vallenor.library.model

import android.os.Bundle
import com.vallenor.library.LibApplication
import com.vallenor.library.features.thub.AppsUsersRepository
import java.util.Date

/**
 * A people group of a church's "peoplegroups" area, as the groups API gives it, with the
 * signed-in user's relation to it (joinState, amILeader).
 *
 * @param groupId the group's id
 * @param isCompleteProfile whether it was built from the group's details (with its full member list)
 */
class PeopleGroup(
    val user: User,
    isCompleteProfile: Boolean,
    groupId: String,
    override val church: Church,
    override var areaId: String?,
    val name: String?,
    val description: String?,
    val avatarImage: String?,
    val avatarColor: Int,
    val meetingInfo: GroupMeeting?,
    val groupChat: Boolean,
    val isPrivateGroup: Boolean,
    val isOpenGroup: Boolean,
    var joinState: JOIN_STATE,
    val amILeader: Boolean,
    var isRefreshed: Boolean,
    val memberCount: Int,
    val leaderIds: Set<String>,
    val memberIds: List<String>
) : Entry {

    enum class JOIN_STATE {
        JOINED, NOT_JOINED, PENDING_APPROVAL, JOINING, LEAVING, SAVING, SAVED, SAVE_ERROR
    }

    override val id: String = groupId

    /** Whether the details (getGroup) have been loaded into this group. */
    var isFullLoaded: Boolean = isCompleteProfile

    override val title: String?
        get() = name

    override val summary: String?
        get() = description

    override val imageURL: String?
        get() = avatarImage

    override val videoURL: String?
        get() = null

    override val date: Date?
        get() = null

    override val statLogParamters: MutableMap<String, String> = HashMap()

    val isJoined: Boolean
        get() = joinState == JOIN_STATE.JOINED

    val isPrivate: Boolean
        get() = isPrivateGroup

    val isOpen: Boolean
        get() = isOpenGroup

    val meeting: GroupMeeting?
        get() = meetingInfo

    val meetingString: String?
        get() = meetingInfo?.toDisplayString()

    /** The server's member count; the member list itself when the group has its details. */
    val membersCount: Int
        get() = if (isFullLoaded) memberIds.size else memberCount

    /** The members in server order, from the members cache (unknown ids get an "Unknown" member). */
    val members: List<PeopleGroupMember>
        get() = memberIds.map { memberId ->
            AppsUsersRepository.getMember(memberId) ?: AppsUsersRepository.getUnknownUser(memberId, "")
        }

    /** Leaders first, each part in server order. */
    val orderedByLeaderMembers: List<PeopleGroupMember>
        get() = members.sortedBy { if (leaderIds.contains(it.peopleUserId)) 0 else 1 }

    /** Online members first, then leaders, each part in server order. */
    val orderedByOnlineMembers: List<PeopleGroupMember>
        get() = members.sortedWith(compareBy({ if (it.isOnline) 0 else 1 }, { if (leaderIds.contains(it.peopleUserId)) 0 else 1 }))

    /** The leaders, online ones first. */
    val orderedByOnlineLeaders: List<PeopleGroupMember>
        get() = members.filter { leaderIds.contains(it.peopleUserId) }.sortedBy { if (it.isOnline) 0 else 1 }

    fun isMember(peopleUserId: String): Boolean = memberIds.contains(peopleUserId)

    fun isLeader(member: PeopleGroupMember): Boolean = leaderIds.contains(member.peopleUserId)

    override fun getArguments(): Bundle {
        val bundle = Bundle()
        bundle.putString(LibApplication.XTRA_CHURCH_ID, church.id)
        bundle.putString(LibApplication.XTRA_AREA_ID, areaId)
        bundle.putString(LibApplication.XTRA_ENTRY_ID, id)
        return bundle
    }

    override fun hasImageURL(): Boolean = !avatarImage.isNullOrBlank()

    override fun hasVideoURL(): Boolean = false

    /** The same group by id, so a group the server answers replaces the loaded one (updateEntry). */
    override fun equals(other: Any?): Boolean = other is PeopleGroup && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
