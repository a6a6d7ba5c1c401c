package com.vallenor.library.features.peoplegroups

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.model.PeopleGroup.JOIN_STATE
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.viewmodel.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The state of one row of the groups list: the group it shows and the progress of joining it.
 * One instance per group (see getViewModelInstanceName), so a row bound again to the same group
 * finds its join in progress.
 */
class UserGroupItemViewModel(application: LibApplication, val church: Church) : AndroidViewModel(application) {

    /**
     * Construction fails if the church has no "peoplegroups" area.
     */
    val area = church.getAreaByType(PeopleGroupsArea.AREA_TYPE) as PeopleGroupsArea

    private val _group = MutableLiveData<PeopleGroup?>()
    val group: LiveData<PeopleGroup?> = _group

    val joinStatus = MutableLiveData<JOIN_STATE>()

    /**
     * A failed join, shown once.
     */
    val error = SingleLiveEvent<ErrorResult?>()

    /**
     * Uses setValue, so this must be called on the main thread.
     */
    fun setGroupValue(group: PeopleGroup) {
        _group.value = group
    }

    /**
     * Joins the group (a request to join for a private group). joinStatus goes to JOINING, then
     * to the group's new state, or back to its previous state when the join fails.
     */
    fun join() {
        val group = _group.value ?: return

        joinStatus.postValue(JOIN_STATE.JOINING)
        viewModelScope.launch(Dispatchers.IO) {
            var result = group
            when (val joinResult = area.joinGroup(group)) {
                is Either.Left -> {
                    error.postValue(joinResult.value)
                }
                is Either.Right -> {
                    result = joinResult.value
                    _group.postValue(result)
                }
            }
            joinStatus.postValue(result.joinState)
        }
    }

    companion object {
        /**
         * The key of a group's view model in a ViewModelProvider.
         */
        fun getViewModelInstanceName(group: PeopleGroup): String =
            UserGroupItemViewModel::class.java.name + ":" + group.id
    }
}
