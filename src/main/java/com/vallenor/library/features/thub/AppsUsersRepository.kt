/*
 * Keeps an in-memory registry of people-group members keyed by user id and resolves them from the
 * cache, from a caller-supplied creator, or from the remote apps service, storing what it finds.
 * The logged-in user is served from local session data instead of the network. Placeholder members
 * get colors from a seed list that grows by four derived shades each time it runs out.
 * resetUsersCache clears the caches and reseeds them with the logged-in user.
 */
package com.vallenor.library.features.thub

import android.graphics.Color
import android.util.Log

import arrow.core.Either
import arrow.core.left
import arrow.core.right

import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.model.RealPeopleGroupMember
import com.vallenor.library.model.UnknownPeopleGroupMember
import com.vallenor.library.model.User
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.ColorUtil
import com.cyvaro.kmm.apps.ENV
import com.cyvaro.kmm.apps.TCMAppsService

object AppsUsersRepository {

  /**
   * Called by getMember only on a cache miss; returning null leaves the cache untouched and makes
   * getMember return null.
   */
  fun interface MemberCreator {
    fun create(): PeopleGroupMember?
  }

  private val TAG = AppsUsersRepository::class.java.simpleName

  private const val DEBUG = false

  /**
   * One production-environment service instance shared by every remote lookup below.
   */
  private val DATA_SERVICE = TCMAppsService(ENV.PRODUCTION)

  /**
   * Filled by getMember, getUserInfo and getUsersListInfo.
   */
  private val usersCache = mutableMapOf<String, PeopleGroupMember>()
  /**
   * Four seed colors. getNextUnknownMemberColor appends four more each time every entry has been
   * handed out, so the list grows 4, 8, 12 and so on.
   */
  private val unknownUsersColors = mutableListOf(
    Color.parseColor("#3BD189"),
    Color.parseColor("#73D1C0"),
    Color.parseColor("#E17784"),
    Color.parseColor("#E3B863")
  )

  /**
   * Index of the next color to hand out; when it equals the list size, the list is exhausted and
   * gets extended.
   */
  private var unknownUsersCurrentColor = 0

  /**
   * Placeholder members keyed by peopleUserId; its size plus one becomes the next placeholder's
   * last name.
   */
  private val unknownUsersCache = mutableMapOf<String, PeopleGroupMember>()

  fun resetUsersCache() {
    usersCache.clear()
    unknownUsersColors.retainAll { true }
    // Restarting at zero makes placeholders created after a reset reuse colors from the start of
    // the list.
    unknownUsersCurrentColor = 0
    unknownUsersCache.clear()

    // Add me user to users cache
    val me: PeopleGroupMember? = getMeAsMember()
    // Nothing is seeded when no user is logged in or the user has no peopleUserId.
    if (me != null) {
      usersCache[me.peopleUserId] = me
    }
  }

  private fun getNextUnknownMemberColor(): Int {
    // When every color has been used, add four more derived from the last four
    if (unknownUsersCurrentColor == unknownUsersColors.size) {
      // Worked numbers: at size 4, baseIndex is 1 (odd), so the four seeds are lightened by 20%
      // into slots 4 to 7. At size 8, baseIndex is 2 (even), so those four are darkened. At size
      // 12 the next four are lightened again.
      val baseIndex = unknownUsersColors.size / 4
      val startIndex = unknownUsersColors.size - 4
      repeat(4) { index ->
        val color = unknownUsersColors[startIndex + index]
        unknownUsersColors.add(
          if (baseIndex % 2 == 0) ColorUtil.darken(color, 0.20f)
          else ColorUtil.lighten(color, 0.20f)
        )
      }
    }

    val color = unknownUsersColors[unknownUsersCurrentColor]

    unknownUsersCurrentColor += 1

    return color
  }

  // BEGIN - Normal users methods

  fun getMeAsMember(): PeopleGroupMember? {
    // Stays null unless a user is logged in and has a peopleUserId. The creator always builds a
    // member, so the non-null assertion holds, and a cached entry wins over fresh session data.
    var me: PeopleGroupMember? = null
    THubManager.user?.let { user ->
      user.peopleUserId?.let { peopleUserId ->
        me = getMember(peopleUserId) {
          RealPeopleGroupMember(
            peopleUserId = user.peopleUserId!!,
            thubUserId = user.tHubUserId ?: "",
            firstName = user.firstName,
            lastName = user.lastName,
            avatarImageUrl = user.avatarImageUrl,
            avatarColor = user.avatarColor
          )
        }!!
      }
    }

    return me
  }

  fun getMember(
    memberPeopleUserId: String,
    defaultCreator: MemberCreator? = null
  ): PeopleGroupMember? {
    // The new member is stored under its own peopleUserId, not under the requested key, so the two
    // can differ.
    return usersCache[memberPeopleUserId] ?: defaultCreator?.create()?.also { newMember ->
      usersCache.put(newMember.peopleUserId, newMember)
    }
  }

  suspend fun getOrFetchMember(church: Church, peopleUserId: String): PeopleGroupMember? {
    // Every Left from getUserInfo becomes null, whether the user is unknown or the call failed,
    // and the caller cannot tell them apart.
    return usersCache[peopleUserId] ?: getUserInfo(
      church,
      peopleUserId
    ).let { result -> if (result is Either.Right) result.value else null }
  }

  private suspend fun getUserInfo(
    church: Church,
    thubUserId: String
  ): Either<ErrorResult, PeopleGroupMember> = try {
    var me = THubManager.user
    // A match against the logged-in user's hub id skips the network, and that member is then
    // cached under the hub id key.
    if (thubUserId == me?.tHubUserId) {
      // The logged in user is the same that we are trying to fetch user data.
      // Instead of making the call over the network, return the info that we
      // are already holding.
      getMeAsMember()!!.also { member -> usersCache[thubUserId] = member }.let {
        it.right()
      }
    } else {
      // A response with no data ends in the "Unknown user" Left. A missing hub id becomes an empty
      // string.
      DATA_SERVICE.getUser(
        organizationId = church.requireOrganizationId(),
        userId = thubUserId
      ).data?.let { returnedUser ->
        RealPeopleGroupMember(
          peopleUserId = returnedUser.peopleUserId,
          thubUserId = returnedUser.tHubUserId ?: "",
          firstName = returnedUser.firstName,
          lastName = returnedUser.lastName,
          avatarImageUrl = returnedUser.avatar,
          avatarColor = returnedUser.avatarColor
        )
      }?.let { returnedMember ->
        usersCache[returnedMember.peopleUserId] = returnedMember
        returnedMember.right()
      } ?: ErrorResult("Unknown user", "No user with the giving id exists").left()
    }
  } catch (ex: Exception) {
    ex.printStackTrace()

    // Any exception, including one thrown while reading the organization id, is turned into a Left
    // here instead of being thrown to the caller.
    ErrorResult("Connection Error", ex.localizedMessage).left()
  }

  suspend fun getSearchUsers(
    church: Church,
    query: String
  ): Either<ErrorResult, List<PeopleGroupMember>> = try {
    // Search results are returned without being added to usersCache.
    DATA_SERVICE.searchUsers(
      organizationId = church.requireOrganizationId(),
      query = query
    ).data?.let { returnedUsers ->
      if (returnedUsers.isNotEmpty()) {
        returnedUsers.map { currentUser ->
          RealPeopleGroupMember(
            peopleUserId = currentUser.peopleUserId,
            thubUserId = currentUser.tHubUserId ?: "",
            firstName = currentUser.firstName,
            lastName = currentUser.lastName,
            avatarImageUrl = currentUser.avatar,
            avatarColor = currentUser.avatarColor
          )
        }.right()
      } else {
        ErrorResult(
          "No matching users",
          "No users with the given query paramets exists"
        ).left()
      }
    } ?: run {
      Log.e(TAG, "getSearchUsers() No response body from App Users endpoint!!")

      ErrorResult(
        "Indeterminate error",
        "An unknown error has occurred."
      ).left()
    }
  } catch (ex: Exception) {
    ex.printStackTrace()

    ErrorResult("Connection Error", ex.localizedMessage).left()
  }

  suspend fun getUsersListInfo(
    church: Church, userIds: List<String>
  ): Either<ErrorResult, List<PeopleGroupMember>> = try {
    // Ids are sent as one comma-separated string, e.g. ["a","b"] becomes "a,b".
    DATA_SERVICE.getUsersList(
      organizationId = church.requireOrganizationId(),
      userIds = userIds.joinToString(",")
    ).data?.let { returnedUsers ->
      if (returnedUsers.isNotEmpty()) {
        returnedUsers.map { currentUser ->
          RealPeopleGroupMember(
            peopleUserId = currentUser.peopleUserId,
            thubUserId = currentUser.tHubUserId ?: "",
            firstName = currentUser.firstName,
            lastName = currentUser.lastName,
            avatarImageUrl = currentUser.avatar,
            avatarColor = currentUser.avatarColor
          )
        }.also { newUsers ->
          // Cache users
          newUsers.forEach { newUser ->
            usersCache[newUser.peopleUserId] = newUser
          }
        }.right()
      } else {
        // An empty list and an absent body give the same Left.
        ErrorResult(
          "Unknown users",
          "No users with the given ids exist"
        ).left()
      }
    } ?: ErrorResult(
      "Unknown users",
      "No users with the given ids exist"
    ).left()
  } catch (ex: Exception) {
    ex.printStackTrace()

    // Connection failures are reported with the exception's localized message.
    ErrorResult("Connection Error", ex.localizedMessage).left()
  }

  // END - Normal users methods

  // BEGIN - Unknown users methods

  @Synchronized
  fun getUnknownUser(peopleUserId: String, thubUserId: String): PeopleGroupMember =
    unknownUsersCache[peopleUserId] ?: UnknownPeopleGroupMember(
      peopleUserId = peopleUserId,
      thubUserId = thubUserId,
      firstName = "Unknown Member",
      lastName = (unknownUsersCache.size + 1).toString(),
      avatarImageUrl = "",
      avatarColor = getNextUnknownMemberColor()
    ).also { newUnknownMember ->
      unknownUsersCache[peopleUserId] = newUnknownMember
    }

  // END - Unknown users methods

}
