/*
 * Manages a church's feed of people groups and the logged-in user's relationship to them, backed
 * by AppsGroupsRepository. Each group action (join, leave, remove member, toggle leader, edit)
 * calls the repository and then passes the returned group through updateEntry, which also keeps
 * the user's joined-group list in step. Initial loading and refreshGroups share loadingMutex, so a
 * refresh's clearing of entries cannot interleave with a load. myRequestToJoinIds caches the ids
 * of groups the user asked to join, and loadGroupDetails uses it to mark groups PENDING_APPROVAL.
 * pendingJoinRequestsLiveData holds the church's pending join requests, filled by
 * refreshPendingJoinRequests and pruned on accept or decline.
 */
package com.vallenor.library.area

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import arrow.core.Either
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.PeopleGroupDetailsActivity
import com.vallenor.library.features.peoplegroups.AppsGroupsRepository
import com.vallenor.library.features.peoplegroups.GroupEventDTO
import com.vallenor.library.features.peoplegroups.GroupJoinRequestDTO
import com.vallenor.library.features.peoplegroups.GroupsFragment
import com.vallenor.library.features.peoplegroups.OtherGroupDetailFragment
import com.vallenor.library.features.peoplegroups.UpdateGroupDataDTO
import com.vallenor.library.features.thub.PeopleProfileRepository
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.model.User
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.util.NetworkState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PeopleGroupsArea(church: Church, id: String) : AbstractFeedArea<PeopleGroup, GroupsFragment>(church, AREA_TYPE, id, ""),
    AbstractFeedArea.ItemDetailFragmentProvider<OtherGroupDetailFragment>, AbstractArea.UserProtectedContent {
    /**
     * Null means not loaded yet. loadMyRequestToJoin fills it, onUserLogout and refreshGroups
     * reset it to null, and updateMyRequestsGroup drops ids of groups the user has since joined.
     */
    private var myRequestToJoinIds: HashSet<String>? = null
    /**
     * The generic cast cannot be checked at runtime. Every later "repository as
     * AppsGroupsRepository" cast depends on this field holding AppsGroupsRepository.
     */
    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<PeopleGroup>, PeopleGroup> =
        AppsGroupsRepository as FeedRepository<AbstractBasicFeedArea<PeopleGroup>, PeopleGroup>
    /**
     * Serialises internalLoadInitial between loadInitial and refreshGroups.
     */
    private val loadingMutex = Mutex()
    /**
     * Starts as an empty list rather than null, so the "!!" reads of value in acceptJoinRequest
     * and declineJoinRequest hold before any refresh.
     */
    val pendingJoinRequestsLiveData = MutableLiveData<List<GroupJoinRequestDTO>>(emptyList())

    /**
     * The entry is ignored and the details screen receives only extraArgs. A null extraArgs throws
     * NullPointerException at the "!!".
     */
    override fun <T : LibAbstractActivity<LibApplication>> activateEntry(activity: T, entry: PeopleGroup?, extraArgs: Bundle?) {
        val detailIntent = Intent(activity, PeopleGroupDetailsActivity::class.java)
        detailIntent.putExtras(extraArgs!!)
        activity.startActivity(detailIntent)
    }

    override fun getFragment(): GroupsFragment {
        return GroupsFragment.newInstance(arguments)
    }

    /**
     * Before the base update, the join state is mirrored into the logged-in user: JOINED adds the
     * group, NOT_JOINED removes it by id, and PENDING_APPROVAL leaves the list as it is. With no
     * user or a null entry, only the base update runs.
     */
    override fun updateEntry(updatedEntry: PeopleGroup?): Boolean {
        if (updatedEntry != null) {
            THubManager.user?.let { it ->
                when (updatedEntry.joinState) {
                    PeopleGroup.JOIN_STATE.JOINED -> {
                        it.addJoinedGroup(User.JoinedGroup(updatedEntry))
                    }

                    PeopleGroup.JOIN_STATE.NOT_JOINED -> {
                        it.removeJoinedGroup(updatedEntry.id)
                    }

                    else -> {}
                }
            }
        }
        return super.updateEntry(updatedEntry)
    }

    private suspend fun getGroupJoinRequests(): Either<ErrorResult, List<GroupJoinRequestDTO>> {
        // Returns Left without calling the repository when the user is logged out or the church
        // has no organizationId.
        if (!THubManager.isLoggedIn || church.organizationId == null) {
            return Either.Left(ErrorResult("Authentication Error", "Ypu must be logged in and the church should have groups enabled"))
        }

        val either = (repository as AppsGroupsRepository).getGroupPendingRequests(church)

        if (either is Either.Right) {
            // Drop requests from people who are already members of the group
            val filteredList = mutableListOf<GroupJoinRequestDTO>()
            // Example: request A is for group g1 from user u1, and request B is for g2 from u2. If
            // the entries hold g1 with u1 as a member, only B is kept. Requests for groups missing
            // from the entries are kept, because no entry matches them.
            for (loadedJoinRequest in either.value) {
                if (entries.none { group ->
                        if (group.id == loadedJoinRequest.groupId) {
                            group.isMember(loadedJoinRequest.peopleUserId)
                        } else false
                    }) {
                    filteredList.add(loadedJoinRequest)
                }
            }
            // When nothing was dropped, the repository's Either is returned unchanged.
            if (either.value.size != filteredList.size) return Either.Right(filteredList)
        }

        return either
    }

    /**
     * Uses the same guard as getGroupJoinRequests and reports FAILED without loading. It is called
     * only while loadingMutex is held.
     */
    private suspend fun internalLoadInitial() = if (!THubManager.isLoggedIn || church.organizationId == null) {
        NetworkState.Status.FAILED
    } else {
        super.loadInitial()
    }

    /**
     * Only on success is the request removed from the posted list. An id missing from the list
     * still posts an unchanged copy. postValue lets this run off the main thread.
     */
    suspend fun acceptJoinRequest(group: PeopleGroup, requestId: String): Either<ErrorResult, Boolean> {
        val either = (repository as AppsGroupsRepository).acceptJoinRequest(group, requestId)
        if (either is Either.Right) {
            val currentList = pendingJoinRequestsLiveData.value!!.toMutableList()

            val joinRequest = currentList.firstOrNull { it.id == requestId }
            if (joinRequest != null) {
                currentList.remove(joinRequest)
            }
            pendingJoinRequestsLiveData.postValue(currentList)
        }
        return either
    }

    /**
     * Mirrors acceptJoinRequest and prunes the same LiveData list on success.
     */
    suspend fun declineJoinRequest(group: PeopleGroup, requestId: String): Either<ErrorResult, Boolean> {
        val either = (repository as AppsGroupsRepository).declineJoinRequest(group, requestId)
        if (either is Either.Right) {
            val currentList = pendingJoinRequestsLiveData.value!!.toMutableList()
            val joinRequest = currentList.firstOrNull { it.id == requestId }
            if (joinRequest != null) {
                currentList.remove(joinRequest)
            }
            pendingJoinRequestsLiveData.postValue(currentList)
        }
        return either
    }

    suspend fun getGroupEvents(group: PeopleGroup): Either<ErrorResult, List<GroupEventDTO>> {
        return (repository as AppsGroupsRepository).getGroupEvents(group)
    }

    override fun getItemDetailFragmentProvider(args: Bundle?): AbstractArea.FragmentProviderArea<OtherGroupDetailFragment> {
        return object : AbstractArea.FragmentProviderArea<OtherGroupDetailFragment> {
            override fun getFragment(): OtherGroupDetailFragment {
                return OtherGroupDetailFragment.newInstance(args)
            }
        }
    }

    suspend fun joinGroup(group: PeopleGroup): Either<ErrorResult, PeopleGroup> {
        // Only NOT_JOINED groups can be joined. JOINED or PENDING_APPROVAL returns Left with no
        // network call.
        if (group.joinState != PeopleGroup.JOIN_STATE.NOT_JOINED) {
            return Either.Left(ErrorResult("Already joined", ""))
        }
        val either = (repository as AppsGroupsRepository).joinGroup(group)
        if (either is Either.Right) {
            // A private group joined this way becomes PENDING_APPROVAL. As a result, updateEntry
            // leaves the user's joined list untouched until approval.
            if (either.value.isPrivate) {
                either.value.joinState = PeopleGroup.JOIN_STATE.PENDING_APPROVAL
            }
            updateEntry(either.value)
        }
        return either
    }

    /**
     * The joinState of the returned group decides, through updateEntry, whether the group is
     * removed from the user's joined list.
     */
    suspend fun leaveGroup(group: PeopleGroup): Either<ErrorResult, PeopleGroup> {
        val either = (repository as AppsGroupsRepository).leaveGroup(group)
        if (either is Either.Right) {
            updateEntry(either.value)
        }
        return either
    }

    suspend fun loadGroupDetails(group: PeopleGroup): Either<ErrorResult, PeopleGroup> {
        // A fully loaded group is returned as is, with no network call.
        if (group.isFullLoaded) {
            return Either.Right(group)
        } else {
            // The join-request ids are fetched, or taken from the cache, before the group, so the
            // state below can be derived.
            val pendingRequestIds = loadMyRequestToJoin()
            val either = (repository as AppsGroupsRepository).getGroup(group)
            if (either is Either.Right) {
                val updatedGroup = either.value
                val user = THubManager.user!!
                updatedGroup.isFullLoaded = true
                // Membership wins. A member is set to JOINED. Otherwise a group whose id is in the
                // pending ids becomes PENDING_APPROVAL. Otherwise the server's state is kept. The
                // "!!" reads here require a logged-in user with a peopleUserId.
                updatedGroup.joinState = if (updatedGroup.isMember(user.peopleUserId!!)) PeopleGroup.JOIN_STATE.JOINED else if (pendingRequestIds.contains(updatedGroup.id)) PeopleGroup.JOIN_STATE.PENDING_APPROVAL else updatedGroup.joinState
                this.updateMyRequestsGroup(updatedGroup)
                updateEntry(updatedGroup)
            }
            return either
        }
    }

    suspend fun loadGroups() {
        loadInitial()
    }

    override suspend fun loadInitial(): NetworkState.Status {
        // Once loaded, this returns the last posted status, or SUCCESS if none was posted, without
        // taking the lock.
        return if (isLoaded()) networkStatusLiveData.value ?: NetworkState.Status.SUCCESS else {
            loadingMutex.withLock {
                internalLoadInitial()
            }
        }
    }

    /**
     * The result is cached after the first call, even when the call fails or throws. A failure is
     * stored as an empty set and not retried until logout or refreshGroups resets the cache to
     * null. A cancelled call caches nothing and ends in its cancellation.
     */
    suspend fun loadMyRequestToJoin(): HashSet<String> {
        myRequestToJoinIds?.let {
            return it
        }
        val requestIds = HashSet<String>()
        try {
            val either = (repository as AppsGroupsRepository).getMyRequestsToJoinGroupsIds(church)
            if (either is Either.Right) requestIds.addAll(either.value)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // the repository answers a cancellation as a failure, which must not be kept
        currentCoroutineContext().ensureActive()
        myRequestToJoinIds = requestIds
        return requestIds
    }

    override fun onUserLogin() {
    }

    /**
     * Resets all per-user state. Pending requests go back to an empty list, not null, which keeps
     * the "!!" in accept and decline valid.
     */
    override fun onUserLogout() {
        clearEntries()
        myRequestToJoinIds = null
        pendingJoinRequestsLiveData.postValue(emptyList())
    }

    suspend fun refreshGroups() {
        loadingMutex.withLock {
            // RUNNING is posted before clearing, so observers see the reload before the entries
            // empty.
            _networkStatusLiveData.postValue(NetworkState.Status.RUNNING)
            clearEntries()
            myRequestToJoinIds = null
            // The profile is re-fetched so the user's joined groups match the server before groups
            // reload. If the fetch fails, the old joined list stays and loading still proceeds.
            val either = PeopleProfileRepository.retrieveProfile(false)
            if (either is Either.Right) {
                val user = THubManager.user!!
                user.copyJoinedGroups(either.value)
            }
            // The resulting status is discarded here. Callers follow it through the network status
            // LiveData.
            internalLoadInitial()
        }
    }

    /**
     * A Left error passes through unchanged. On success the list is posted and Right(true) is
     * returned.
     */
    suspend fun refreshPendingJoinRequests(): Either<ErrorResult, Boolean> = when (val requestsResponse = getGroupJoinRequests()) {
        is Either.Left -> Either.Left(requestsResponse.value)
        is Either.Right -> {
            pendingJoinRequestsLiveData.postValue(requestsResponse.value)
            Either.Right(true)
        }
    }

    suspend fun removeMember(group: PeopleGroup, member: PeopleGroupMember): Either<ErrorResult, PeopleGroup> {
        val either = (repository as AppsGroupsRepository).removeMember(group, member)
        if (either is Either.Right) {
            updateEntry(either.value)
        }
        return either
    }

    suspend fun toggleLeader(group: PeopleGroup, member: PeopleGroupMember): Either<ErrorResult, PeopleGroup> {
        // Sends the inverse of the local leader flag, so a leader is demoted and any other member
        // is promoted.
        val either = (repository as AppsGroupsRepository).promoteLeader(group, member, !group.isLeader(member))
        if (either is Either.Right) {
            updateEntry(either.value)
        }
        return either
    }

    suspend fun updateGroup(group: PeopleGroup, newData: UpdateGroupDataDTO): Either<ErrorResult, PeopleGroup> {
        val either = (repository as AppsGroupsRepository).updateGroup(group, newData)
        if (either is Either.Right) {
            updateEntry(either.value)
        }
        return either
    }

    /**
     * Only a JOINED group is dropped from the cache. Nothing happens while the cache is null.
     */
    fun updateMyRequestsGroup(group: PeopleGroup) {
        if (group.joinState == PeopleGroup.JOIN_STATE.JOINED) {
            myRequestToJoinIds?.remove(group.id)
        }
    }

    companion object {
        private val TAG: String = PeopleGroupsArea::class.java.simpleName
        /**
         * Passed to the superclass constructor as this area's type.
         */
        const val AREA_TYPE = "peoplegroups"

        // Whether or not to show debug output in the LogCat
        private const val DEBUG = false
    }

    init {
        title = "Groups"
        setFAIcon(0xf0c0)
    }
}
