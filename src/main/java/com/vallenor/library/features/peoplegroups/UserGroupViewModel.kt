/*
 * Loads one people group of a church, with its details and, for joined groups, its events, and
 * exposes them through LiveData. It also runs the join, leave, refresh, member-removal,
 * leader-toggle and edit actions against the church's people-groups area. Each action returns at
 * once if no group is loaded yet, then posts RUNNING and launches a coroutine. It publishes the
 * area's Either result: on Left, postError marks the network status FAILED and emits the error,
 * and on Right the returned group replaces the current one. joinStatus carries both membership
 * state and the progress of join, leave and save.
 */
package com.vallenor.library.features.peoplegroups

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.features.common.chats.AppsChatsRepository
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroup.JOIN_STATE
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.NetworkState
import com.vallenor.library.viewmodel.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one group's screen state, keyed by groupId within the given church; every action operates
 * on whatever group value is current.
 */
class UserGroupViewModel(
    application: Application,
    val church: Church,
    val groupId: String
) : AndroidViewModel(application) {

    companion object {
        private val TAG: String = UserGroupViewModel::class.java.simpleName
        private const val DEBUG = false
    }

    /**
     * The cast throws if the church has no "peoplegroups" area or it is another type, so
     * construction fails rather than yielding a half-built model.
     */
    val area = church.getAreaByType("peoplegroups") as PeopleGroupsArea

    val joinStatus = MutableLiveData<JOIN_STATE>()
    val networkStatus = MutableLiveData<NetworkState.Status>(NetworkState.Status.IDLE)

    val error = SingleLiveEvent<ErrorResult>()

    /**
     * The builder runs only once the LiveData gains an active observer, after construction, so
     * groupEvents, declared further down, is already set when the block posts to it. The first
     * emit delivers the cached entry before the detail load finishes. The cast works because the
     * builder's result is a MediatorLiveData, which lets the actions below post replacement groups
     * into it.
     */
    val group: MutableLiveData<PeopleGroup?> = liveData {
        networkStatus.postValue(NetworkState.Status.RUNNING)

        area.loadGroups()
        val group = area.getEntryById(groupId)
        joinStatus.postValue(group?.joinState)
        emit(group)

        // A missing id posts FAILED and emits null, which also clears any value emitted earlier.
        if (group == null) {
            postError(ErrorResult("Error", "Group doesn't exists."))
            emit(null)
            return@liveData
        }

        // A detail-load failure does not stop the block, so events may still load for the cached
        // group.
        if (!group.isFullLoaded) {
            when (val result = area.loadGroupDetails(group)) {
                is Either.Left -> {
                    postError(result.value)
                }
                is Either.Right -> {
                    emit(result.value)
                }
            }
        }
        // The check reads the group found first, not the detail result, so events load only when
        // the cached entry already showed JOINED.
        if (group.joinState != JOIN_STATE.JOINED) {
            networkStatus.postValue(NetworkState.Status.SUCCESS)
            return@liveData
        }
        when (val result = area.getGroupEvents(group)) {
            is Either.Left -> {
                postError(result.value)
            }
            is Either.Right -> {
                groupEvents.postValue(result.value)
            }
        }
        networkStatus.postValue(NetworkState.Status.SUCCESS)
    } as MutableLiveData<PeopleGroup?>


    val groupEvents = MutableLiveData<List<GroupEventDTO>>()
    private val appsChatRepo = AppsChatsRepository
    val blockedUsers = appsChatRepo.blockedUsers

    internal val _member: MutableLiveData<PeopleGroupMember> = MutableLiveData()
    /**
     * Mirrors _member one to one, so same-module code writes _member while observers only read
     * member.
     */
    val member: MediatorLiveData<PeopleGroupMember> = MediatorLiveData<PeopleGroupMember>().apply {
        addSource(_member) {
            this.setValue(_member.value)
        }
    }
    val memberNetworkStatus = MutableLiveData<NetworkState.Status>()

    /**
     * Safe from any thread because both values go through postValue.
     */
    internal fun postError(errorValue: ErrorResult) {
        networkStatus.postValue(NetworkState.Status.FAILED)
        error.postValue(errorValue)
    }

    fun join() {
        val group = group.value ?: return

        this.networkStatus.postValue(NetworkState.Status.RUNNING)
        this.joinStatus.postValue(JOIN_STATE.JOINING)
        // The work runs on the IO dispatcher, and all results are posted back.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                var result = group
                when (val joinResult = area.joinGroup(result)) {
                    is Either.Left -> {
                        postError(joinResult.value)
                    }
                    is Either.Right -> {
                        result = joinResult.value
                        this@UserGroupViewModel.group.postValue(result)
                        this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
                    }
                }
                // After a failure, result is still the original group, so joinStatus falls back
                // from JOINING to the state it had before.
                this@UserGroupViewModel.joinStatus.postValue(result.joinState)
            }
        }
    }

    fun leave() {
        val group = group.value ?: return

        this.networkStatus.postValue(NetworkState.Status.RUNNING)
        this.joinStatus.postValue(JOIN_STATE.LEAVING)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                var result = group
                when (val leaveResult = area.leaveGroup(result)) {
                    is Either.Left -> {
                        postError(leaveResult.value)
                    }
                    is Either.Right -> {
                        result = leaveResult.value
                        this@UserGroupViewModel.group.postValue(result)
                        this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
                    }
                }
                // As in join, a failure restores the pre-leave join state instead of leaving
                // LEAVING shown.
                this@UserGroupViewModel.joinStatus.postValue(result.joinState)
            }
        }
    }

    fun refreshGroup() {
        val group = this.group.value ?: return
        // Clears the flag on the shared group object before the reload, so the details are treated
        // as stale.
        group.isFullLoaded = false
        this.networkStatus.postValue(NetworkState.Status.RUNNING)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                var result = group

                // get the latest pending join requests
                area.refreshPendingJoinRequests()

                when (val loadResult = area.loadGroupDetails(result)) {
                    is Either.Left -> {
                        postError(loadResult.value)
                    }
                    is Either.Right -> {
                        result = loadResult.value
                        this@UserGroupViewModel.group.postValue(result)
                    }
                }
                // Uses the reloaded group on success and the old one on failure, so events load
                // only for a group currently seen as JOINED.
                if (result.joinState != JOIN_STATE.JOINED) {
                    this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
                    return@withContext
                }
                when (val loadEventsResult = area.getGroupEvents(result)) {
                    is Either.Left -> {
                        postError(loadEventsResult.value)
                    }
                    is Either.Right -> {
                        groupEvents.postValue(loadEventsResult.value)
                    }
                }

                this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
            }
        }
    }

    fun removeMember(memberToRemove: PeopleGroupMember) {
        val group = group.value ?: return

        this.networkStatus.postValue(NetworkState.Status.RUNNING)
        this.memberNetworkStatus.postValue(NetworkState.Status.RUNNING)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // On Left only postError runs, so memberNetworkStatus stays RUNNING and _member is
                // unchanged.
                when (val result = area.removeMember(group, memberToRemove)) {
                    is Either.Left -> {
                        postError(result.value)
                    }
                    is Either.Right -> {
                        this@UserGroupViewModel.group.postValue(result.value)
                        this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
                        this@UserGroupViewModel.memberNetworkStatus.postValue(NetworkState.Status.SUCCESS)
                        // After a successful removal the member is normally absent from the
                        // returned list, so NO_MEMBER is posted instead of null to tell observers
                        // the member is gone.
                        val updatedMember =
                            result.value.members.firstOrNull { it.peopleUserId == memberToRemove.peopleUserId }
                                ?: PeopleGroupMember.NO_MEMBER
                        this@UserGroupViewModel._member.postValue(updatedMember)
                    }
                }
            }
        }
    }

    /**
     * Uses setValue, so it must be called on the main thread. It clears the member and its status
     * so a later member action starts fresh.
     */
    fun resetMember() {
        this._member.value = null
        this.memberNetworkStatus.value = null
    }

    fun toggleLeader(memberToToggle: PeopleGroupMember) {
        val group = group.value ?: return

        this.networkStatus.postValue(NetworkState.Status.RUNNING)
        this.memberNetworkStatus.postValue(NetworkState.Status.RUNNING)
        // Unlike removeMember, there is no IO switch here: the call runs on viewModelScope's
        // dispatcher.
        viewModelScope.launch {
            when (val result = area.toggleLeader(group, memberToToggle)) {
                is Either.Left -> {
                    postError(result.value)
                }
                is Either.Right -> {
                    this@UserGroupViewModel.group.postValue(result.value)
                    this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
                    this@UserGroupViewModel.memberNetworkStatus.postValue(NetworkState.Status.SUCCESS)
                    // firstOrNull can yield null here if the member no longer appears, and that
                    // null is posted as is.
                    val updatedMember =
                        result.value.members.firstOrNull { it.peopleUserId == memberToToggle.peopleUserId }
                    this@UserGroupViewModel._member.postValue(updatedMember)
                }
            }
        }
    }

    fun updateGroup(newData: UpdateGroupDataDTO) {
        val group = group.value ?: return

        this.networkStatus.postValue(NetworkState.Status.RUNNING)
        // joinStatus doubles as save progress: SAVING now, then SAVED or SAVE_ERROR when the
        // result arrives.
        this.joinStatus.postValue(JOIN_STATE.SAVING)
        viewModelScope.launch {
            when (val result = area.updateGroup(group, newData)) {
                is Either.Left -> {
                    this@UserGroupViewModel.joinStatus.postValue(JOIN_STATE.SAVE_ERROR)
                    postError(result.value)
                }
                is Either.Right -> {
                    this@UserGroupViewModel.group.postValue(result.value)
                    this@UserGroupViewModel.joinStatus.postValue(JOIN_STATE.SAVED)
                    this@UserGroupViewModel.networkStatus.postValue(NetworkState.Status.SUCCESS)
                }
            }
        }
    }

}
