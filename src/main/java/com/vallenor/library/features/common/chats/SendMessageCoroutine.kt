/*
 * Sends a chat message through the repository and, on success, appends the returned message to the
 * current list, marks the chat read as of now and posts success. On failure it posts the error.
 * onSend reports the outcome in both cases.
 */
package com.vallenor.library.features.common.chats

import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.model.ChatMessageMedia
import com.vallenor.library.util.NetworkState
import java.time.ZonedDateTime

suspend fun AbstractChatRoomViewModel.sendMessageCoroutine(
    chat: Chat, text: String, media: ChatMessageMedia?, mentions: List<String>?, onSend: (Boolean) -> Unit
) {
    val result = repository.sendMessage(area, chat, text, media, mentions)
    when (result) {
        is Either.Left -> {
            postMessageError(result.value)
            onSend(false)
        }
        is Either.Right -> {
            chat.lastReadMessageReadAt = ZonedDateTime.now()
            val newMessages = mutableListOf<ChatMessage>()
            // Copies the current list so a fresh list is posted; a null value starts the copy
            // empty.
            _messages.value?.let { oldMsgs ->
                newMessages.addAll(oldMsgs)
            }
            newMessages.add(result.value)

            // updateMembersList gets the new list before it is posted.
            updateMembersList(newMessages)

            _messages.postValue(newMessages)
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
            onSend(true)
        }
    }
}
