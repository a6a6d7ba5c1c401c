package com.vallenor.library.features.groupchats

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.vallenor.library.LibApplication
import com.vallenor.library.area.GroupsChatsArea
import com.vallenor.library.model.Chat
import com.vallenor.library.model.Church
import com.vallenor.library.util.NetworkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The signed-in user's group chats of a church (built by ChurchDependantViewModelFactory): the
 * church's GroupsChatsArea, loaded through AppsChatsRepository, newest last message first.
 */
class ChatsListViewModel(application: LibApplication, val church: Church) : AndroidViewModel(application) {

    val area: GroupsChatsArea = chatsAreaOf(church)

    val chats: LiveData<List<Chat>> = area.entriesLiveData

    val networkStatus: LiveData<NetworkState.Status> = area.networkStatusLiveData

    fun loadChats() {
        viewModelScope.launch(Dispatchers.IO) { area.loadInitial() }
    }

    companion object {
        private val areas = mutableMapOf<String, GroupsChatsArea>()

        /**
         * The one GroupsChatsArea of the church, shared by the chat list, the chat rooms and the
         * chat notifications (the area is in no church document).
         */
        @JvmStatic
        @Synchronized
        fun chatsAreaOf(church: Church): GroupsChatsArea {
            val known = areas[church.id]
            if (known != null && known.church === church) {
                return known
            }
            return GroupsChatsArea(church, GroupsChatsArea.AREA_TYPE).also { areas[church.id] = it }
        }
    }
}
