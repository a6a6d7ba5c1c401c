package com.vallenor.library.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import arrow.core.Either
import com.vallenor.library.features.thub.PeopleProfileRepository
import com.vallenor.library.model.User
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

/**
 * The signed-in user for the screens that show it (THubManager.userViewModel); the profile code
 * posts the user again whenever its profile changes. Profile and picture changes are saved through
 * PeopleProfileRepository, with their progress in networkStatus and their failure in error.
 */
class UserViewModel : ViewModel() {

    private val _user = MutableLiveData<User?>()
    private val _profilePicture = MutableLiveData<Either<Bitmap, File>>()
    private val _error = MutableLiveData<ErrorResult?>()
    private val _networkStatus = MutableLiveData(NetworkState.Status.IDLE)

    // the model lives as long as the app (THubManager holds it), so its work is not tied to a screen
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val user: LiveData<User?>
        get() = _user

    /** A picture being uploaded, shown until the saved one's URL comes with the user. */
    val profilePicture: LiveData<Either<Bitmap, File>>
        get() = _profilePicture

    val error: LiveData<ErrorResult?>
        get() = _error

    val networkStatus: LiveData<NetworkState.Status>
        get() = _networkStatus

    /** May be called from any thread. */
    fun setUser(user: User?) {
        _user.postValue(user)
    }

    /** Uploads the picture of the file URI (the cropper's result) as the user's profile picture. */
    fun updatePicture(uri: Uri) {
        val file = File(uri.path ?: return)
        _profilePicture.postValue(Either.Right(file))
        save { PeopleProfileRepository.saveProfilePicture(file) }
    }

    /** Saves the user's profile (names, contact and personal information). */
    fun updateProfile(user: User) {
        save { PeopleProfileRepository.saveProfile(user) }
    }

    private fun save(call: suspend () -> Either<ErrorResult, User>) {
        // set at once on the main thread, so an observer sees RUNNING before the outcome
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _error.value = null
            _networkStatus.value = NetworkState.Status.RUNNING
        } else {
            _error.postValue(null)
            _networkStatus.postValue(NetworkState.Status.RUNNING)
        }
        scope.launch {
            when (val result = call()) {
                is Either.Left -> {
                    _error.postValue(result.value)
                    _networkStatus.postValue(NetworkState.Status.FAILED)
                }
                is Either.Right -> {
                    _networkStatus.postValue(NetworkState.Status.SUCCESS)
                }
            }
        }
    }
}
