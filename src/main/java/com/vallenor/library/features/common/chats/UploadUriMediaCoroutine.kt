/*
 * Uploads a local file as chat media and passes the result to onUpload. On success this is a
 * ChatMessageMedia built from the upload response; on failure it is null, after the error is
 * posted. The success status is posted only after onUpload returns.
 */
package com.vallenor.library.features.common.chats

import arrow.core.Either
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMediaMeta
import com.vallenor.library.model.ChatMessageMedia
import com.vallenor.library.model.ChatMessageMediaThumbnail
import com.vallenor.library.util.NetworkState
import java.io.File

suspend fun AbstractChatRoomViewModel.uploadUriMediaCoroutine(
    chat: Chat,
    file: File, 
    onUpload: (ChatMessageMedia?) -> Unit
) {
    val result = repository.uploadMedia(area, chat, file)
    when (result) {
        is Either.Left -> {
            postMessageError(result.value)
            onUpload(null)
        }
        is Either.Right -> {
            // Every upload gets the same fixed source.
            onUpload(ChatMessageMedia(
                source = "uploaded",
                url = result.value.data!!.url!!,
                type = result.value.data!!.type!!,
                thumbnail = ChatMessageMediaThumbnail(
                    url = result.value.data?.thumbnail?.url,
                    type = result.value.data?.thumbnail?.type,
                    meta = ChatMediaMeta(result.value.data?.thumbnail?.meta?.width, result.value.data?.thumbnail?.meta?.height),
                ),
                meta = ChatMediaMeta(
                    width = result.value.data?.meta?.width,
                    height = result.value.data?.meta?.height,
                )
            ))
            messageNetworkStatus.postValue(NetworkState.Status.SUCCESS)
        }
    }
}
