package com.vallenor.library.features.peoplegroups

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.vallenor.library.LibApplication
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroup
import com.vallenor.library.util.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The signed-in user's groups of a church (built by ChurchDependantViewModelFactory): the joined
 * groups of the church's people groups area.
 */
class UserGroupsListViewModel(application: LibApplication, val church: Church) : AndroidViewModel(application) {

    /**
     * Construction fails if the church has no "peoplegroups" area.
     */
    val area = church.getAreaByType(PeopleGroupsArea.AREA_TYPE) as PeopleGroupsArea

    val groups: LiveData<List<PeopleGroup>> = area.entriesLiveData.map { list -> list.filter { it.isJoined } }

    val networkStatus: LiveData<NetworkState.Status> = area.networkStatusLiveData

    fun loadGroups() {
        viewModelScope.launch(Dispatchers.IO) { area.loadGroups() }
    }
}
