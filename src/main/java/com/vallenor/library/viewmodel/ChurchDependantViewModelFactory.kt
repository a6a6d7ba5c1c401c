/*
 * Builds church-scoped view models whose constructors need both the application and a Church, for
 * use with ViewModelProvider. create tests the requested class against each supported type in turn
 * and returns the first match, cast to T. Any other class throws IllegalArgumentException.
 */
package com.vallenor.library.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.vallenor.library.LibApplication
import com.vallenor.library.features.common.SharedBlockedUsersViewModel
import com.vallenor.library.features.groupchats.ChatsListViewModel
import com.vallenor.library.features.peoplegroups.UserGroupItemViewModel
import com.vallenor.library.features.peoplegroups.UserGroupsListViewModel
import com.vallenor.library.features.peoplegroups.pendingrequest.PendingRequestViewModel
import com.vallenor.library.model.Church

class ChurchDependantViewModelFactory(val application: LibApplication, val church: Church): ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches when modelClass is a supertype of the listed class, so the
        // order of these checks decides which view model a shared supertype gets.
        if (modelClass.isAssignableFrom(UserGroupsListViewModel::class.java)) {
            return UserGroupsListViewModel(application, church) as T
        }
        if (modelClass.isAssignableFrom(UserGroupItemViewModel::class.java)) {
            return UserGroupItemViewModel(application, church) as T
        }
        if (modelClass.isAssignableFrom(PendingRequestViewModel::class.java)) {
            return PendingRequestViewModel(application, church) as T
        }
        if (modelClass.isAssignableFrom(ChatsListViewModel::class.java)) {
            return  ChatsListViewModel(application, church) as T
        }
        if (modelClass.isAssignableFrom(SharedBlockedUsersViewModel::class.java)) {
            return  SharedBlockedUsersViewModel(application, church) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
