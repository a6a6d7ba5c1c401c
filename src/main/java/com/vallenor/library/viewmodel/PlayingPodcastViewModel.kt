package com.vallenor.library.viewmodel

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.vallenor.library.BackgroundAudioService.MPSTATUS
import com.vallenor.library.LibApplication
import com.vallenor.library.downloadManager.db.DownloadItem

/**
 * App-wide state of the podcast being played, shared by every list row that shows a play button.
 * BackgroundAudioService publishes the playing item (its download record) and the player status.
 */
class PlayingPodcastViewModel(application: LibApplication) : AndroidViewModel(application) {

    private val _playingItem = MutableLiveData<DownloadItem?>(null)
    private val _playingStatus = MutableLiveData(MPSTATUS.IDLE)

    val playingItem: LiveData<DownloadItem?> = _playingItem
    val playingStatus: LiveData<MPSTATUS> = _playingStatus

    /** Called on the main thread by the audio service. */
    fun publish(item: DownloadItem?, status: MPSTATUS) {
        if (_playingItem.value != item) _playingItem.value = item
        if (_playingStatus.value != status) _playingStatus.value = status
    }
}
