package com.vallenor.library.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.vallenor.library.model.User

/**
 * The signed-in user for the screens that show it (THubManager.userViewModel); the profile code
 * posts the user again whenever its profile changes.
 */
class UserViewModel : ViewModel() {

    private val _user = MutableLiveData<User?>()

    val user: LiveData<User?>
        get() = _user

    /** May be called from any thread. */
    fun setUser(user: User?) {
        _user.postValue(user)
    }
}
