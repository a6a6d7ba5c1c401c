package com.vallenor.library.features.common.chats

import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.util.NetworkState
import java.time.ZonedDateTime

/**
 * Loads the messages of [chat] at [messageCreatedAt], then posts the results
 * (or the error) to the live data and updates the members list.
 */
internal suspend fun AbstractChatRoomViewModel.loadMessagesAndPost(
    chat: Chat,
    messageCreatedAt: ZonedDateTime
) {
    when (val result = repository.loadMessages(
        area,
        chat,
        null,
        null,
        messageCreatedAt
    )) {
        is Either.Left -> {
            // Load failures go to postError, not the message-level feed used by hide and delete.
            postError(result.value)
        }
        is Either.Right -> {
            // A Right result with null items throws NullPointerException here, before anything is
            // posted.
            _messages.postValue(result.value.items!!)
            updateMembersList(result.value.items!!)
            networkStatus.postValue(NetworkState.Status.SUCCESS)
        }
    }
}
