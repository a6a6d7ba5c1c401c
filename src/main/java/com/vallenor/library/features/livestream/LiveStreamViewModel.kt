/*
 * Loads the live stream for one church area and exposes it with a network status. Loading starts
 * lazily: the liveData builder calls loadLiveStream when liveStream is first observed, and that
 * method fetches on the IO dispatcher, then posts the status and the stream into the object the
 * builder created. reloadLiveStream repeats the fetch.
 */
package com.vallenor.library.features.livestream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.vallenor.library.area.LiveStreamVideoArea
import com.vallenor.library.model.Church
import com.vallenor.library.model.LiveStream
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.NetworkState
import com.vallenor.library.viewmodel.NetworkResultLiveData
import com.vallenor.library.viewmodel.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveStreamViewModel(application: Application, val church: Church, val areaId: String) :
    AndroidViewModel(application) {
    companion object {
        private val TAG = LiveStreamViewModel::class.java.simpleName
        private const val DEBUG = false
    }

    val repository: LiveStreamRepository = LiveStreamRepository
    /**
     * Construction fails if the area found for areaId is not a LiveStreamVideoArea.
     */
    val area: LiveStreamVideoArea = church.getAreaById(areaId) as LiveStreamVideoArea

    val networkStatus = MutableLiveData<NetworkState.Status>(NetworkState.Status.IDLE)
    val error = SingleLiveEvent<ErrorResult>()


    /**
     * The builder block emits nothing itself. The cast works because the builder returns a
     * MutableLiveData subclass, which lets loadLiveStream post into it.
     */
    private val _liveStream = liveData<LiveStream> { loadLiveStream() } as MutableLiveData<LiveStream?>
    val liveStream: LiveData<LiveStream> = NetworkResultLiveData(networkStatus, _liveStream)


    /**
     * Returns null when the church has no stream for the area, when the RSS fetch yields
     * Either.Left, or when anything throws. A Right result is discarded and the stream itself is
     * returned.
     */
    internal suspend fun _loadLiveStream(): LiveStream? {
        return try {
            church.getLiveStream(area.directId)?.let { stream ->
                // check to see if we have a feedURL and if so, get the live stream data from that
                if (!stream.feedURL.isNullOrBlank()) {
                    repository.getAllLiveStreamsFromRSS(church, stream, stream.feedURL)
                        .let { result ->
                            if (result is Either.Left) {
                                return null
                            }
                        }
                }
                stream
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    private fun loadLiveStream() {
        // This is set synchronously, so it must run on the main thread. Later updates use
        // postValue because they happen on the IO dispatcher.
        networkStatus.value = NetworkState.Status.RUNNING
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val response = _loadLiveStream()
                // On failure only the status changes, and the last posted stream stays in place.
                if (response == null) {
                    networkStatus.postValue(NetworkState.Status.FAILED)
                } else {
                    networkStatus.postValue(NetworkState.Status.SUCCESS)
                   _liveStream.postValue(response)
                }
            }
        }
    }

    private fun postError(errorValue: ErrorResult) {
        networkStatus.postValue(NetworkState.Status.FAILED)
        error.postValue(errorValue)
    }

    fun reloadLiveStream() {
        loadLiveStream()
    }

}
