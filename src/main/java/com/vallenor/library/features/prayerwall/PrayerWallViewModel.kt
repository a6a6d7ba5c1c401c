package com.vallenor.library.features.prayerwall

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.vallenor.library.LibApplication
import com.vallenor.library.model.Church
import com.vallenor.library.model.PrayRequest
import kotlinx.coroutines.Dispatchers
import java.io.IOException

/**
 * The prayer wall actions of the news feed and the prayer wall screens, run off the main thread
 * through PrayerWallUtils.
 */
class PrayerWallViewModel(application: Application) : AndroidViewModel(application) {

    private val utils: PrayerWallUtils
        get() = getApplication<LibApplication>().prayerWallUtils

    /**
     * Emits the request's prayer count once the commit is done, 0 when it failed.
     */
    fun commitToPray(church: Church, request: PrayRequest): LiveData<Int> = liveData(Dispatchers.IO) {
        emit(utils.commitToPray(church, request))
    }

    /**
     * Emits true when the new request waits for moderation, false when it is on the wall, and
     * null when it could not be posted.
     */
    fun postRequest(church: Church, name: String, title: String, content: String): LiveData<Boolean?> = liveData(Dispatchers.IO) {
        emit(try {
            utils.postRequest(church, name, title, content)
        } catch (e: IOException) {
            null
        })
    }
}
