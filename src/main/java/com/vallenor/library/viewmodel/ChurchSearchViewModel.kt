/*
 * The view model's factory builds a new ChurchSearchDataSource from the query and location it is
 * given, sharing the networkStatus LiveData it receives. Each data source fetches pages with a
 * blocking OkHttp call, parses the JSON into ChurchSearchResult items and keys pages by item
 * offset.
 */
package com.vallenor.library.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.repository.HttpClientFactory
import com.vallenor.library.util.NetworkState
import com.vallenor.library.util.StringUtils
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** The church search of SearchActivity: the church directory's results, page by page. */
class ChurchSearchViewModel(application: Application) : AbstractChurchSearchViewModel(application) {
    override fun getDataSourceFactory(
        networkStatus: MutableLiveData<NetworkState.Status>,
        query: String?,
        myLocation: Location?
    ): DataSource.Factory<Int, ChurchSearchResult> = object : DataSource.Factory<Int, ChurchSearchResult>() {
        override fun create(): DataSource<Int, ChurchSearchResult> = ChurchSearchDataSource(networkStatus, query, myLocation)
    }
}

/**
 * Pages of the church directory's search (GET {server}churches/search?q=&lat=&lng=&offset=&count=,
 * answering {"data": [churches]}); the page keys are offsets. Each request posts RUNNING, then
 * SUCCESS or FAILED, to networkStatus.
 */
class ChurchSearchDataSource(
    private val networkStatus: MutableLiveData<NetworkState.Status>,
    private val query: String?,
    private val myLocation: Location?
) : PageKeyedDataSource<Int, ChurchSearchResult>() {

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, ChurchSearchResult>) {
        // The first page starts at offset 0. A page shorter than requested gives no next key,
        // which ends paging. Otherwise the next key is the number of items received: 30 requested
        // and 30 received gives 30, while 12 received ends the list. A null result skips the
        // callback.
        load(0, params.requestedLoadSize)?.let { callback.onResult(it, null, if (it.size < params.requestedLoadSize) null else it.size) }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, ChurchSearchResult>) {
        // The next offset is this key plus the items received, so key 30 with 30 items gives 60. A
        // failed load (null) never calls the callback.
        load(params.key, params.requestedLoadSize)?.let { callback.onResult(it, if (it.size < params.requestedLoadSize) null else params.key + it.size) }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, ChurchSearchResult>) {
        // pages are only appended
    }

    /** One page, or null when the request failed. */
    private fun load(offset: Int, count: Int): List<ChurchSearchResult>? {
        // postValue is used so the status can be set from whatever thread runs the load.
        networkStatus.postValue(NetworkState.Status.RUNNING)
        return try {
            // The path is appended directly to config_server_url, so that value must end with "/".
            // An unparsable URL throws, and the catch turns that into FAILED.
            val url = (LibApplication.getInstance().getString(R.string.config_server_url) + "churches/search").toHttpUrl().newBuilder()
                .addQueryParameter("offset", offset.toString())
                .addQueryParameter("count", count.toString())
            // A null or blank query leaves out the q parameter entirely.
            if (StringUtils.isNotBlank(query)) {
                url.addQueryParameter("q", query)
            }
            myLocation?.let {
                url.addQueryParameter("lat", it.latitude.toString()).addQueryParameter("lng", it.longitude.toString())
            }
            // use closes the response even when check or the JSON parsing throws. A non-2xx status
            // fails check, and the catch reports FAILED.
            HttpClientFactory.client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
                check(response.isSuccessful) { "church search answered " + response.code }
                val data = JSONObject(response.body.string()).getJSONArray("data")
                val results = (0 until data.length()).map { ChurchSearchResult.fromJSON(data.getJSONObject(it)) }
                // SUCCESS is posted only after every item has parsed. A missing "data" array or a
                // missing id or name throws first.
                networkStatus.postValue(NetworkState.Status.SUCCESS)
                results
            }
        } catch (e: Exception) {
            networkStatus.postValue(NetworkState.Status.FAILED)
            null
        }
    }
}
