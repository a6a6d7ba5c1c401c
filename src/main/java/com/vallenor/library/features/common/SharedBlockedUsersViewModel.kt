/*
 * Runs fetch, block and unblock requests for a Church's organization through AppsChatsRepository
 * and reports their progress in a single networkStatus LiveData. Each request launches in
 * viewModelScope, moves to Dispatchers.IO, posts RUNNING, then posts SUCCESS or FAILED depending
 * on whether the repository returns Either.Right or Either.Left. Values are sent with postValue
 * from the background thread. Because concurrent requests share one status, an observer sees only
 * the latest posted state.
 */
package com.vallenor.library.features.common

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.vallenor.library.features.common.chats.AppsChatsRepository
import com.vallenor.library.features.common.chats.ChatAwareArea
import com.vallenor.library.model.Church
import com.vallenor.library.util.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SharedBlockedUsersViewModel(application: Application, val church: Church) : AndroidViewModel(application) {

    companion object {
        private const val DEBUG = false
        val TAG = SharedBlockedUsersViewModel::class.java.simpleName

    }

    var _chatArea: ChatAwareArea? = null
    /**
     * Throws NullPointerException if read before _chatArea has been assigned.
     */
    val chatArea get() = _chatArea!!

    val repository = AppsChatsRepository

    /**
     * Stays IDLE until the first request starts, and is never reset to IDLE afterward.
     */
    val networkStatus = MutableLiveData<NetworkState.Status>(NetworkState.Status.IDLE)

    fun retreiveBlockedUsers() {
        Exception("My own exception").printStackTrace()
        val orgId = church.organizationId
        // With no organization id, nothing is launched and networkStatus keeps its previous value.
        if (orgId == null) {
            Log.w(TAG, "Organization Id is not set")
        } else {
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    networkStatus.postValue(NetworkState.Status.RUNNING)
                    // Compiled in but never printed while DEBUG is false.
                    if (DEBUG) Log.d(TAG, "retreiveBlockedUsers: repo!=null: ${repository!=null}, church!=null: ${church!=null}, orgId=$orgId")
                    // A Left result gives no list, and the request's failure is posted.
                    val blockedUsers = when(val errorOrBlockedUsers = repository.getBlockedUsers(orgId)) {
                        is Either.Right -> errorOrBlockedUsers.value
                        is Either.Left -> null
                    }

                    // The fetched list itself is discarded here; only whether a list came back
                    // decides the posted status.
                    networkStatus.postValue(if (blockedUsers != null) NetworkState.Status.SUCCESS else NetworkState.Status.FAILED)
                }
            }
        }
    }

    fun clearBlockedUsers() {
        // Runs on the caller's thread and does not touch networkStatus.
        repository.clearBlockedUsers()
    }

    fun blockUser(orgId: String, userId: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                networkStatus.postValue(NetworkState.Status.RUNNING)
                // Errors are logged and posted as FAILED.
                when(repository.blockUser(orgId, userId)) {
                    is Either.Left-> {
                        Log.e(TAG, "blockUser: Error blocking user")
                        networkStatus.postValue(NetworkState.Status.FAILED)
                    }
                    is Either.Right-> networkStatus.postValue(NetworkState.Status.SUCCESS)
                }
            }
        }
    }

    /**
     * Mirrors blockUser, so a failed unblock also posts FAILED and writes an error log.
     */
    fun unblockUser(orgId: String, userId: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                networkStatus.postValue(NetworkState.Status.RUNNING)
                when(repository.unblockUser(orgId, userId)) {
                    is Either.Left-> {
                        Log.e(TAG, "unblockUser: Error unblocking user")
                        networkStatus.postValue(NetworkState.Status.FAILED)
                    }
                    is Either.Right-> networkStatus.postValue(NetworkState.Status.SUCCESS)
                }
            }
        }
    }


}
