package com.vallenor.library.features.common.chats

import com.vallenor.library.model.Chat
import com.vallenor.library.model.PeopleGroupMember
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches [addMemberToChatOnIo] in [scope] to add a new member to a chat.
 */
internal fun AbstractChatRoomViewModel.launchAddMemberToChat(
    scope: CoroutineScope,
    chat: Chat,
    peopleUserId: String,
    member: Ref.ObjectRef<PeopleGroupMember>
): Job = scope.launch { addMemberToChatOnIo(chat, peopleUserId, member) }
