package com.vallenor.library.model

import java.time.LocalDate
import java.time.Period

/**
 * The signed-in THub user (THubManager.user). It is made from the THub identity (id is the THub
 * id); its People id, profile fields and joined groups come from the People profile
 * (PeopleProfileRepository).
 */
class User(
    val id: String,
    var email: String?,
    var phoneNumber: String?,
    var firstName: String,
    var lastName: String
) {
    /** A group the user belongs to, as the People profile lists it. */
    class JoinedGroup(val id: String, val name: String?, val description: String?) {
        constructor(group: PeopleGroup) : this(group.id, group.title, group.summary)
    }

    var peopleUserId: String? = null
    var tHubUserId: String? = id
    var organizationId: String? = null
    var accountOwner: Boolean = false

    var phoneCountryCode: String? = null
    var avatarImageUrl: String? = null
    var avatarColor: Int = 0

    var gender: String? = null
    var maritalStatus: String? = null
    var maritalAniversaryDate: LocalDate? = null
    var dateOfBirth: LocalDate? = null

    var addressLine1: String? = null
    var addressLine2: String? = null
    var addressCity: String? = null
    var addressState: String? = null
    var addressPostCode: String? = null
    var addressCountryCode: String? = null

    /** Keyed by group id, in the order the groups were added. */
    private val joinedGroups = LinkedHashMap<String, JoinedGroup>()

    val fullName: String
        get() = "$firstName $lastName".trim()

    /** Whole years since dateOfBirth; null when it is not known. */
    val age: Int?
        get() = dateOfBirth?.let { Period.between(it, LocalDate.now()).years }

    fun isJoined(groupId: String): Boolean = joinedGroups.containsKey(groupId)

    /** Adds the group, or replaces the one with the same id. */
    fun addJoinedGroup(group: JoinedGroup) {
        joinedGroups[group.id] = group
    }

    fun removeJoinedGroup(groupId: String) {
        joinedGroups.remove(groupId)
    }

    /** Replaces this user's joined groups with those of other. */
    fun copyJoinedGroups(other: User) {
        joinedGroups.clear()
        joinedGroups.putAll(other.joinedGroups)
    }

    /** A copy with the same fields and its own joined-group list. */
    fun clone(): User {
        val copy = User(id, email, phoneNumber, firstName, lastName)
        copy.peopleUserId = peopleUserId
        copy.tHubUserId = tHubUserId
        copy.organizationId = organizationId
        copy.accountOwner = accountOwner
        copy.phoneCountryCode = phoneCountryCode
        copy.avatarImageUrl = avatarImageUrl
        copy.avatarColor = avatarColor
        copy.gender = gender
        copy.maritalStatus = maritalStatus
        copy.maritalAniversaryDate = maritalAniversaryDate
        copy.dateOfBirth = dateOfBirth
        copy.addressLine1 = addressLine1
        copy.addressLine2 = addressLine2
        copy.addressCity = addressCity
        copy.addressState = addressState
        copy.addressPostCode = addressPostCode
        copy.addressCountryCode = addressCountryCode
        copy.joinedGroups.putAll(joinedGroups)
        return copy
    }
}
