/*
 * Deletes a chat message through the repository and reports the outcome on the view model's
 * message-level feeds: a Left error goes to postMessageError, and a Right posts SUCCESS to
 * messageNetworkStatus.
 */
package com.vallenor.library.features.common.chats

import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.util.NetworkState

/**
 * Delete [message] from [chat], posting any failure to the
 * message-level error feed.
 */
internal suspend fun AbstractChatRoomViewModel.deleteMessageAndNotify(
    chat: Chat,
    message: ChatMessage
) {
    when (val result = repository.deleteMessage(area, chat, message)) {
        is Either.Left -> {
            postMessageError(result.value)
        }
        is Either.Right -> {
            // Unlike hiding, this path does not update the local message list itself.
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
        }
    }
}
