package com.vallenor.library.features.peoplegroups.pendingrequest

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.features.peoplegroups.GroupJoinRequestDTO
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.NetworkState
import com.vallenor.library.viewmodel.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The pending requests to join the groups the user leads in a church (built by
 * ChurchDependantViewModelFactory), kept by the church's people groups area: reload, accept and
 * decline. An accepted or declined request leaves the list.
 */
class PendingRequestViewModel(application: LibApplication, val church: Church) : AndroidViewModel(application) {

    /**
     * Construction fails if the church has no "peoplegroups" area.
     */
    val area = church.getAreaByType(PeopleGroupsArea.AREA_TYPE) as PeopleGroupsArea

    val pendingRequests: LiveData<List<GroupJoinRequestDTO>> = area.pendingJoinRequestsLiveData

    val networkStatus = MutableLiveData<NetworkState.Status>(NetworkState.Status.IDLE)

    val error = SingleLiveEvent<ErrorResult>()

    /** The id of the group whose member list changed by the last accept. */
    val acceptedGroupId = SingleLiveEvent<String>()

    fun refresh() {
        run { area.refreshPendingJoinRequests() }
    }

    fun accept(request: GroupJoinRequestDTO) {
        run {
            val group = area.getEntryById(request.groupId)
                ?: return@run Either.Left(ErrorResult("Error", "Group doesn't exists."))
            area.acceptJoinRequest(group, request.id).also {
                if (it is Either.Right) acceptedGroupId.postValue(group.id)
            }
        }
    }

    fun decline(request: GroupJoinRequestDTO) {
        run {
            val group = area.getEntryById(request.groupId)
                ?: return@run Either.Left(ErrorResult("Error", "Group doesn't exists."))
            area.declineJoinRequest(group, request.id)
        }
    }

    private fun run(action: suspend () -> Either<ErrorResult, Boolean>) {
        networkStatus.postValue(NetworkState.Status.RUNNING)
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = action()) {
                is Either.Left -> {
                    networkStatus.postValue(NetworkState.Status.FAILED)
                    error.postValue(result.value)
                }
                is Either.Right -> networkStatus.postValue(NetworkState.Status.SUCCESS)
            }
        }
    }
}
