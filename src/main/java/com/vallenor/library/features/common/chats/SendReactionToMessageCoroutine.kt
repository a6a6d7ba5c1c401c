/*
 * Sends a reaction to one message. On success, the server's returned message replaces the entry
 * with the same id in a copy of the current list, and that list is posted with a success status.
 * Failures only post the error.
 */
package com.vallenor.library.features.common.chats

import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.util.NetworkState

suspend fun AbstractChatRoomViewModel.sendReactionToMessageCoroutine(
    chat: Chat,
    message: ChatMessage,
    reaction: String
) {
    val result = repository.react(area, chat, message, reaction)
    when (result) {
        is Either.Left -> {
            postMessageError(result.value)
        }
        is Either.Right -> {
            val newMessages = mutableListOf<ChatMessage>()
            _messages.value?.let { oldMsgs ->
                newMessages.addAll(oldMsgs)
            }
            val oldIndex = newMessages.indexOfFirst { it.id == message.id }
            // If the message is no longer in the list, the copy is posted unchanged.
            if (oldIndex != -1) {
                // -1 means the item was not found
                newMessages[oldIndex] = result.value
            }
            _messages.postValue(newMessages)
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
        }
    }
}
