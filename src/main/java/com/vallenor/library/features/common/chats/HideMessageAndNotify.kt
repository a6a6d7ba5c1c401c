package com.vallenor.library.features.common.chats

import android.util.Log
import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.util.NetworkState

/**
 * Hide [message] in [chat], posting any failure to the message-level error feed.
 *
 * On success the message is replaced in the message list by its hidden copy.
 */
internal suspend fun AbstractChatRoomViewModel.hideMessageAndNotify(
    chat: Chat,
    message: ChatMessage
) {
    // Hiding a message needs the organization id of the church
    val orgId = area.church.organizationId ?: run {
        // Without an organization id, nothing is sent, and neither the error feed nor
        // messageNetworkStatus is updated. Only a warning is logged.
        Log.w(AbstractChatRoomViewModel.TAG, "Organization Id is not set")
        return
    }
    when (val result = repository.hideMessage(orgId, chat.id, message.id)) {
        is Either.Left -> {
            postMessageError(result.value)
        }
        is Either.Right -> {
            // The message list gets the hidden copy before SUCCESS is posted.
            updateMessagesWith(message.hideMessage(true))
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
        }
    }
}
