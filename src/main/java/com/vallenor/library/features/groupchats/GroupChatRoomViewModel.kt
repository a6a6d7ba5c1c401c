package com.vallenor.library.features.groupchats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.area.GroupsChatsArea
import com.vallenor.library.features.common.chats.AbstractChatRoomViewModel
import com.vallenor.library.features.common.chats.PusherClient
import com.vallenor.library.model.Chat

/**
 * The chat room of a people group's chat: the chat is loaded from the chats API (members
 * preloaded), else taken from the chat list; while open, the chat's realtime events come here.
 */
class GroupChatRoomViewModel(
    application: LibApplication,
    val groupsChatsArea: GroupsChatsArea,
    chatId: String
) : AbstractChatRoomViewModel(application, groupsChatsArea, chatId) {

    init {
        PusherClient.registerRoom(this)
    }

    override suspend fun getOrCreateChat(chatId: String): Chat? =
        when (val result = repository.loadChat(area, chatId)) {
            is Either.Right -> result.value
            is Either.Left -> area.getChat(chatId)
        }

    override fun getChat(chatId: String): Chat? = chat.value ?: area.getChat(chatId)

    override fun onCleared() {
        PusherClient.unregisterRoom(this)
        chat.value?.let { PusherClient.unsubscribeChannel(it) }
        super.onCleared()
    }

    class Factory(
        private val application: LibApplication,
        private val area: GroupsChatsArea,
        private val chatId: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            GroupChatRoomViewModel(application, area, chatId) as T
    }
}
