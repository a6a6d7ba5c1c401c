/*
 * Makes a hidden message visible again through the repository, keyed by the area's organization
 * id, the chat id and the message id. It then updates the local copy on success or posts the error
 * on failure.
 */
package com.vallenor.library.features.common.chats

import android.util.Log
import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.util.NetworkState

suspend fun AbstractChatRoomViewModel.unhideMessageCoroutine(
    chat: Chat,
    message: ChatMessage
) {
    val organizationId = area.church.organizationId 
    // Without an organization id, no request is made and nothing is posted; only a warning is
    // logged.
    if (organizationId == null) {
        Log.w(AbstractChatRoomViewModel.TAG, "Organization Id is not set")
        return
    }
    
    // Make the message visible again
    val result = repository.unhideMessage(organizationId, chat.id, message.id)
    when (result) {
        is Either.Left -> {
            postMessageError(result.value)
        }
        is Either.Right -> {
            updateMessagesWith(message.hideMessage(false))
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
        }
    }
}
