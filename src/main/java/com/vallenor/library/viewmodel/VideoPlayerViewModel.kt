package com.vallenor.library.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Shared between YouTube players through the application's view model store: the full screen
 * player (sender) stores the second where playback stopped, and an inline player (receiver)
 * starts from it. No value is held until the first update.
 */
class VideoPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val _youtubeSeekTo = MutableLiveData<Float>()
    val youtubeSeekTo: LiveData<Float>
        get() = _youtubeSeekTo

    fun updateYoutubeSeekTo(seekTo: Float) {
        _youtubeSeekTo.value = seekTo
    }
}
