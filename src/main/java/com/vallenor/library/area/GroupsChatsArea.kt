package com.vallenor.library.area

import com.vallenor.library.features.common.chats.AppsChatsChatInfoDTO
import com.vallenor.library.features.common.chats.AppsChatsRepository
import com.vallenor.library.features.common.chats.ChatAwareArea
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatType
import com.vallenor.library.model.Church
import com.vallenor.library.repository.FeedRepository

/**
 * The chats of the church's people groups (chat client "groups"): the list of the user's group
 * chats, newest message first, loaded by AppsChatsRepository. It has no screen of its own and no
 * element in the church document; the chat screens make it for the church.
 */
class GroupsChatsArea(church: Church, id: String) : AbstractBasicFeedArea<Chat>(church, AREA_TYPE, id, null), ChatAwareArea {

    @Suppress("UNCHECKED_CAST")
    override val repository: FeedRepository<AbstractBasicFeedArea<Chat>, Chat> =
        AppsChatsRepository as FeedRepository<AbstractBasicFeedArea<Chat>, Chat>

    override fun getRepositoryHeaders(): Map<String, String> = REPOSITORY_HEADERS

    /**
     * The chat of a people group: named and pictured as the group when the church's groups area
     * has it (AppsChatsRepository loads the groups before the chats), else by the chat's own
     * title. Chats that belong to no group are not group chats: null.
     */
    override fun createChat(chatInfo: AppsChatsChatInfoDTO): Chat? {
        val groupId = chatInfo.groupId ?: return null
        val group = (church.getAreaByType(PeopleGroupsArea.AREA_TYPE) as? PeopleGroupsArea)?.getEntryById(groupId)
        return Chat(
            church,
            chatInfo.id,
            group?.title ?: chatInfo.title,
            CLIENT_TYPE,
            ChatType.GROUP_CHANNEL,
            chatInfo.memberIds,
            unreadMessagesCount = chatInfo.unreadMessagesCount,
            lastReadMessageReadAt = chatInfo.lastReadMessageReadAt,
            // Event messages (joins, leaves) are not texts
            lastTextMessageAt = chatInfo.lastMessage?.takeIf { it.event == null }?.createdAt,
            areaId = id,
            imageURL = group?.imageURL
        )
    }

    override fun getChat(chatId: String): Chat? = getEntryById(chatId)

    companion object {
        const val AREA_TYPE = "groupschats"
        const val CLIENT_TYPE = "groups"
        private val REPOSITORY_HEADERS = mapOf("client" to CLIENT_TYPE)
    }
}
