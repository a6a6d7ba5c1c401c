package com.vallenor.library.viewmodel

import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.vallenor.library.LibApplication

/**
 * App-wide count of the unread alerts of the current church; the alerts screen and its menu
 * follow it.
 */
class UnreadAlertsViewModel(application: LibApplication) : AndroidViewModel(application) {

    private val unreadAlerts = MutableLiveData(0)

    fun getUnreadAlerts(): LiveData<Int> {
        return unreadAlerts
    }

    /**
     * Can be called from any thread (alerts also arrive with push messages); off the main thread
     * the value is posted.
     */
    fun setUnreadAlerts(count: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            unreadAlerts.value = count
        } else {
            unreadAlerts.postValue(count)
        }
    }
}
