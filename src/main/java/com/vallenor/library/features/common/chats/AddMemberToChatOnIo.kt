package com.vallenor.library.features.common.chats

import com.vallenor.library.model.Chat
import com.vallenor.library.model.PeopleGroupMember
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds a member to the chat and fetches their member record into [member],
 * on the IO dispatcher.
 *
 * @param chat           the chat the member is being added to
 * @param peopleUserId   the id of the user to add
 * @param member         receives the fetched member record
 */
internal suspend fun AbstractChatRoomViewModel.addMemberToChatOnIo(
    chat: Chat,
    peopleUserId: String,
    member: Ref.ObjectRef<PeopleGroupMember>
) {
    // Both steps run on the IO dispatcher. member.element is set before this returns, so read it
    // only after the call resumes.
    withContext(Dispatchers.IO) {
        addMemberAndFetch(chat, peopleUserId, member)
    }
}
