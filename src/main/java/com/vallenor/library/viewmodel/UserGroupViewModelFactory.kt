/*
 * Builds the group screen's view model for one group: create passes the factory's application,
 * church and group id to UserGroupViewModel and rejects every other requested class.
 */
package com.vallenor.library.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallenor.library.LibApplication
import com.vallenor.library.features.peoplegroups.UserGroupViewModel
import com.vallenor.library.model.Church

/**
 * Builds the UserGroupViewModel of one group (groupId) of the church for the group screen.
 */
class UserGroupViewModelFactory(
    val application: LibApplication,
    val church: Church,
    val groupId: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of UserGroupViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(UserGroupViewModel::class.java)) {
            return UserGroupViewModel(application, church, groupId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
