package com.vallenor.library.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.vallenor.library.util.NetworkState

/**
 * The results of a load together with the status of the requests that make them: each new value
 * of the source is passed on (the source is observed while this is, so a source that loads when
 * it is first observed, such as a liveData {} block, starts then); networkStatus is the status
 * the loads post.
 */
class NetworkResultLiveData<T>(
    val networkStatus: MutableLiveData<NetworkState.Status>,
    source: LiveData<out T?>
) : MediatorLiveData<T>() {
    init {
        addSource(source) { value = it }
    }
}
