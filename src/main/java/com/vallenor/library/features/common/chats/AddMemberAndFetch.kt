package com.vallenor.library.features.common.chats

import com.vallenor.library.features.thub.AppsUsersRepository
import com.vallenor.library.model.Chat
import com.vallenor.library.model.PeopleGroupMember
import kotlin.jvm.internal.Ref

/**
 * Adds the given user to the chat and fetches their member record into [member].
 */
internal suspend fun AbstractChatRoomViewModel.addMemberAndFetch(
    chat: Chat,
    peopleUserId: String,
    member: Ref.ObjectRef<PeopleGroupMember>
) {
    // Adding comes first; if it throws, the fetch is skipped and member.element keeps its previous
    // value.
    chat.addMember(peopleUserId)
    // Fetch the member record, from the cache or the server
    member.element =
        AppsUsersRepository.getOrFetchMember(area.church, peopleUserId)
}
