/*
 * Reports the last read message to the repository. On success the chat's read time is set, the
 * chat and a success status are posted, and updatedChat is called.
 */
package com.vallenor.library.features.common.chats

import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.util.NetworkState

suspend fun AbstractChatRoomViewModel.updateLastReadMessageCoroutine(
    chat: Chat,
    message: ChatMessage
) {
    val result = repository.updateLastRedMessage(area, chat, message)
    when (result) {
        is Either.Left -> {
            postMessageError(result.value)
        }
        is Either.Right -> {
            // Uses the message's creation time, whereas sendMessageCoroutine uses the current
            // time.
            chat.lastReadMessageReadAt = message.createdAt
            _chat.postValue(chat)
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
            
            updatedChat(chat)
        }
    }
}
