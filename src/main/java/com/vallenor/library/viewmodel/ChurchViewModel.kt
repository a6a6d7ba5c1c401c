package com.vallenor.library.viewmodel

import android.app.Application
import android.os.Bundle

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.vallenor.library.LibApplication
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.repository.IOUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChurchViewModel(application: Application): AndroidViewModel(application) {

    companion object {
        private const val DEBUG = false
        private val TAG = ChurchViewModel::class.java.simpleName
    }

    internal val _church = MutableLiveData<Church>()

    /**
     * Selects the church whose id is passed in the extras, or the home church if none is passed.
     */
    fun selectChurch(extras: Bundle?): Boolean {
        val churchId = extras?.getString("com.vallenor.XTRA_CHURCH_ID")

        // Fall back to the church the application is configured for if nothing is passed by intent.
        val cid = if ((churchId.isNullOrBlank())) {
            (getApplication<Application>() as LibApplication).homeChurchId
        } else {
            churchId
        }

        return selectChurch(cid)
    }

    private fun selectChurch(churchId: String?): Boolean {
        val cur = ChurchRepository.getCurrentChurch()

        // A blank id, or a current church with the same id that is already loaded, republishes
        // that church without a load. cur may be null, which posts null.
        if (churchId.isNullOrBlank() ||
                (cur != null && cur.id == churchId && cur.isLoaded)) {
            _church.postValue(cur)
            return true
        }

        // The old church's user is logged out and observers are cleared before the new load, so
        // they never see the old church under the new id. Setting value directly needs the main
        // thread.
        val oldChurch = _church.value
        if (oldChurch != null) {
            oldChurch.onUserLogout()
            _church.value = null
        }
        loadChurch(churchId, false)
        // False means the church will arrive later through _church.
        return false
    }

    private fun loadChurch(churchId: String, refresh: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val app = (getApplication<Application>() as LibApplication)
                try {
                    // A refresh asks only for new content, while a first load takes the latest
                    // content.
                    val source = if (refresh) IOUtils.SOURCE.NEW_CONTENT_ONLY else IOUtils.SOURCE.LATEST_CONTENT

                    val church = ChurchRepository.createChurch(churchId)
                    val churchLoaded = ChurchRepository.loadChurchFull(church, source)

                    withContext(Dispatchers.Main) {
                        // If the full load returns null, the bare created church is still made
                        // current and published.
                        if (churchLoaded != null) {
                            app.setCurrentChurch(churchLoaded)
                            _church.postValue(churchLoaded)
                        } else {
                            app.setCurrentChurch(church)
                            _church.postValue(church)
                        }
                    }
                }
                catch (e: IOUtils.NoNewContentException) {
                    // Unchanged: the church is published again, so a refresh learns it has ended.
                    _church.postValue(_church.value)
                }
                catch (e: Exception) {
                    // The church is published as a failed full load publishes it, so observers
                    // learn that the load ended (an unloaded church opens the offline screen).
                    e.printStackTrace()
                    _church.postValue(ChurchRepository.createChurch(churchId))
                }
            }
        }
    }

    fun getChurch(): LiveData<Church> {
        return _church
    }

    fun refreshChurch() {
        val church = _church.value
        if (church != null) {
            loadChurch(church.id, true)
        } else {
            // With no church, null is reposted so observers still get a callback.
            _church.postValue(null)
        }
    }

}
