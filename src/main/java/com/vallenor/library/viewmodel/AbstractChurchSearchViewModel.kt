/*
 * Turns a stream of search parameters into paged church results. Each parameter change passes
 * through DebouncedLiveData, and each value that comes out builds a fresh paged list from a data
 * source factory that a subclass supplies. The base class owns the page size and the networkStatus
 * holder. It wraps the paged lists together with that status in NetworkResultLiveData.
 */
package com.vallenor.library.viewmodel

import android.app.Application
import android.location.Location

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.vallenor.library.util.NetworkState

abstract class AbstractChurchSearchViewModel(application: Application): AndroidViewModel(application) {
    companion object {
        private const val DEBUG = false
        private val TAG = AbstractChurchSearchViewModel::class.java.simpleName
    }

    val searchParams = MutableLiveData<ChurchSearchParams>()
    val networkStatus = MutableLiveData<NetworkState.Status>(NetworkState.Status.IDLE)

    private val _results: LiveData<PagedList<ChurchSearchResult>>
    val results: LiveData<PagedList<ChurchSearchResult>>

    /**
     * Called once for each debounced parameter value. It is handed this view model's own
     * networkStatus holder, so every source it builds shares the same status.
     */
    protected abstract fun getDataSourceFactory(
            networkStatus: MutableLiveData<NetworkState.Status>,
            query: String?,
            myLocation: Location?
        ): DataSource.Factory<Int, ChurchSearchResult>


    init {
        val pagedListConfig = PagedList.Config.Builder()
            .setPageSize(20)
            .setEnablePlaceholders(false)
            .build()

        // Search parameters are debounced so that a new paged list is only built once typing settles.
        _results = DebouncedLiveData<ChurchSearchParams>(searchParams, 400).switchMap {
            // switchMap stops observing the previous paged list when new parameters arrive, so
            // results only ever reflect the latest search.
            val dataSourceFactory = getDataSourceFactory(networkStatus, it.query, it.myLocation)
            LivePagedListBuilder(dataSourceFactory, pagedListConfig).build()
        }

        // Assigned after _results in init, because the wrapper needs the finished paged-list
        // stream.
        results = NetworkResultLiveData(networkStatus, _results)
    }

}
