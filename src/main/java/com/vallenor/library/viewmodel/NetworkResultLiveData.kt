package com.vallenor.library.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList
import com.vallenor.library.util.NetworkState

/**
 * The paged search results together with the status of the requests that load them: each new
 * paged list of results is passed on; networkStatus is the status its data sources post.
 */
class NetworkResultLiveData(
    val networkStatus: MutableLiveData<NetworkState.Status>,
    results: LiveData<PagedList<ChurchSearchResult>>
) : MediatorLiveData<PagedList<ChurchSearchResult>>() {
    init {
        addSource(results) { value = it }
    }
}
