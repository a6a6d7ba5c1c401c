package com.vallenor.library.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallenor.library.area.AbstractBasicFeedArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.Entry
import com.vallenor.library.util.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one feed area of a church for a screen: selectArea picks it (and loads its entries when
 * needed), getArea() emits the area each time its entries are (re)loaded, networkStatus follows the
 * area's loading state. Screens obtain it with ViewModelProvider.get(key, FeedAreaViewModel.class),
 * keyed by the area id.
 */
class FeedAreaViewModel<A : AbstractBasicFeedArea<*>, I : Entry> : ViewModel() {

    private var selected: A? = null

    private val _area = MediatorLiveData<A>()

    private val _networkStatus = MediatorLiveData<NetworkState.Status>()

    @JvmField
    val networkStatus: LiveData<NetworkState.Status> = _networkStatus

    fun getArea(): LiveData<A> = _area

    /**
     * Selects the area with the given id of the church. A different area than the current one is
     * observed from now on and loaded unless it already is.
     *
     * @return true when a new area event will come through getArea(); false when the area is
     * already selected (its current value stays) or the church has no such feed area.
     */
    @Suppress("UNCHECKED_CAST")
    fun selectArea(church: Church, areaId: String?): Boolean {
        val area = church.getAreaById(areaId) as? AbstractBasicFeedArea<*> ?: return false
        if (area === selected) {
            return false
        }
        selected?.let { old ->
            _area.removeSource(old.entriesLiveData)
            _networkStatus.removeSource(old.networkStatusLiveData)
        }
        val newArea = area as A
        selected = newArea
        // Every load posts the entries; the area itself is what screens observe.
        _area.addSource(newArea.entriesLiveData) { _area.value = newArea }
        _networkStatus.addSource(newArea.networkStatusLiveData) { _networkStatus.value = it }
        if (newArea.isLoaded()) {
            _area.value = newArea
        } else {
            load(newArea)
        }
        return true
    }

    /**
     * Reloads the first page of the selected area; getArea() emits it again when done.
     */
    fun refreshArea() {
        selected?.let { load(it) }
    }

    /**
     * Loads a further page of the selected area.
     */
    fun loadAreaPage(page: Int) {
        val area = selected ?: return
        viewModelScope.launch(Dispatchers.IO) { area.loadPage(page) }
    }

    private fun load(area: A) {
        viewModelScope.launch(Dispatchers.IO) { area.loadInitial() }
    }
}
