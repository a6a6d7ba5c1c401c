package com.vallenor.library.model

/**
 * A member of a people group (or of a chat), known by People id; AppsUsersRepository keeps one
 * object per id.
 */
abstract class PeopleGroupMember(
    override val peopleUserId: String,
    val thubUserId: String,
    val firstName: String?,
    val lastName: String?,
    val avatarImageUrl: String?,
    override val avatarColor: Int?
) : PeopleAvatar {

    override val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").trim()

    override val avatar: String?
        get() = avatarImageUrl

    /** Set by the chats while the member is connected. */
    override var isOnline: Boolean = false

    companion object {
        /** "No member": posted to clear a member selection. */
        @JvmField
        val NO_MEMBER: PeopleGroupMember = UnknownPeopleGroupMember("", "", "", "", "", 0)
    }
}

/** A member whose data came from the server. */
class RealPeopleGroupMember(
    peopleUserId: String,
    thubUserId: String,
    firstName: String?,
    lastName: String?,
    avatarImageUrl: String?,
    avatarColor: Int?
) : PeopleGroupMember(peopleUserId, thubUserId, firstName, lastName, avatarImageUrl, avatarColor)

/** A member the server does not know (any more): shown as "Unknown Member n" on its own colour. */
class UnknownPeopleGroupMember(
    peopleUserId: String,
    thubUserId: String,
    firstName: String?,
    lastName: String?,
    avatarImageUrl: String?,
    avatarColor: Int?
) : PeopleGroupMember(peopleUserId, thubUserId, firstName, lastName, avatarImageUrl, avatarColor)
