/*
 * Fetches chats, messages, reactions and media for an organization and maps the server DTOs into
 * Chat and ChatMessage objects, using two clients: a Retrofit service for chat data, read markers,
 * uploads and Pusher authorization, and a TCMChatService for blocking users and hiding messages.
 * Each network method returns an Either. A 4xx HTTP error body is parsed into the same response
 * DTO so its error text can be returned, and any other failure becomes a "Connection Error" Left.
 * All message mapping goes through createMessageFromDTO, which reads the shared blocked-user
 * LiveData, so getBlockedUsers should run before messages are mapped if blocked senders are to be
 * flagged.
 */
package com.vallenor.library.features.common.chats

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import arrow.core.Either
import com.vallenor.library.area.GroupsChatsArea
import com.vallenor.library.area.PeopleGroupsArea
import com.vallenor.library.features.peoplegroups.GroupEventAction
import com.vallenor.library.features.peoplegroups.PlainResponseDTO
import com.vallenor.library.features.thub.AppsUsersRepository
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.CHATMESSAGE_TYPE
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMediaMeta
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.model.ChatMessageMedia
import com.vallenor.library.model.ChatMessageMediaThumbnail
import com.vallenor.library.model.ChatMessageReaction
import com.vallenor.library.model.Church
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.repository.FeedRepository
import com.vallenor.library.repository.ListResult
import com.vallenor.library.repository.RetrofitServiceBuilder
import com.vallenor.library.util.FileUtils
import com.squareup.moshi.JsonDataException
import com.cyvaro.kmm.chat.ENV
import com.cyvaro.kmm.chat.TCMChatService
import java.io.File
import java.time.ZonedDateTime
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import retrofit2.HttpException

/**
 * A singleton, so the blocked-user list and both clients are shared by every caller in the
 * process; it also serves as the FeedRepository for GroupsChatsArea.
 */
object AppsChatsRepository : FeedRepository<GroupsChatsArea, Chat> {
    private val TAG = AppsChatsRepository::class.java.simpleName
    private const val DEBUG = false
    /**
     * Compared against the result field in updateLastRedMessage; any other value, including null,
     * is not treated as success.
     */
    private const val SUCCESS = "success"

    /**
     * Sent as the limit when listing chats, messages and search results, so one call asks for at
     * most 100 items.
     */
    private const val MESSAGES_LIMIT = 100

    /**
     * Every call on this service passes a bearer token read from THubManager at the moment of the
     * request, so a refreshed token is picked up by the next call.
     */
    private val DATA_SERVICE = RetrofitServiceBuilder.appsChatsService
    private val env = ENV.PRODUCTION

    /**
     * Used only by the block, unblock, hide and unhide calls and by the blocked-list fetch; it is
     * built once, for the environment in env, when the object is first used.
     */
    private var TCM_CHAT_SERVICE: TCMChatService = TCMChatService(env)
    /**
     * Starts as an empty list rather than null, so the value!! reads in blockUser and unblockUser
     * always have a list to copy, even before getBlockedUsers has run.
     */
    private val _blockedUsers = MutableLiveData<List<String>>(listOf())

    /**
     * Read-only view for observers; createMessageFromDTO reads its current value to mark messages
     * whose sender's THub id is in the list.
     */
    val blockedUsers: LiveData<List<String>>
        get() = _blockedUsers

    /**
     * Fetches the organization's block list, keeps only entries that have a blockedThubUserId,
     * publishes that list to blockedUsers and also returns it. For example, entries with ids a,
     * null and b give [a, b]. If anything throws, the result is a Left and the published list is
     * left as it was.
     */
    suspend fun getBlockedUsers(orgId: String): Either<ErrorResult, List<String>> {
        try {
            val result = TCM_CHAT_SERVICE.getBlockedUsersList(orgId)
            var listOfIds = mutableListOf<String>()
            result.data.forEach { blockedUser ->
                blockedUser.blockedThubUserId?.let {
                    listOfIds.add(it)
                }
            }
            // The list is set on the main thread, so this can run off it, and value holds it
            // before a later block or unblock reads it.
            withContext(Dispatchers.Main) {
                _blockedUsers.value = listOfIds
            }
            return Either.Right(listOfIds)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Loads up to MESSAGES_LIMIT chats, builds each one through the area, attaches its mapped last
     * message and returns them newest first. The people groups area is loaded first if it hasn't
     * been yet, and that happens before any chat is created.
     */
    override suspend fun loadInitial(
        area: GroupsChatsArea,
        lastUpdated: Date?
    ): Either<ErrorResult, ListResult<Chat>> {
        try {
            val church = area.church

            // The inner try turns an HTTP failure into a response value. For a 4xx status the
            // error body is parsed with Moshi as the normal response type, so its error field can
            // be returned below. A missing or mismatched body gives null. Any other status is
            // rethrown and reaches the outer catch.
            val chatResponse = try {
                // Unlike the other calls, which take their headers from the area, this one always
                // sends the fixed header client: groups.
                DATA_SERVICE.getChatsList(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = mapOf("client" to "groups"),
                    orgId = church.requireOrganizationId(),
                    limit = MESSAGES_LIMIT
                )
            }  catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    // Integer division groups status codes by their hundreds: 404 / 100 == 4, so
                    // the body is parsed, while 500 / 100 == 5 and is rethrown.
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(AppsChatsGetChatsResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            // The cast throws when the church has no "peoplegroups" area or it has another type,
            // and the outer catch reports that as a Connection Error.
            val peopleGroupsArea = church.getAreaByType("peoplegroups") as PeopleGroupsArea
            if (!peopleGroupsArea.isLoaded())
                peopleGroupsArea.loadGroups()

            if (chatResponse != null) {
                chatResponse.data?.let { chatsDto ->
                    var chatsList = mutableListOf<Chat>()

                    chatsDto.forEach { chatInfo ->
                        val chat = area.createChat(chatInfo)
                        if (chat != null) {
                            chat.lastMessage = createMessageFromDTO(area.church.requireOrganizationId(), chat, chatInfo.lastMessage)
                            chatsList.add(chat)
                        }
                    }

                    // The sort key is the last message time in epoch seconds. sortedByDescending
                    // treats null as smaller than any value, so chats with no last message, or one
                    // that mapped to null, end up last.
                    val sortedList = chatsList.sortedByDescending { it.lastMessage?.createdAt?.toEpochSecond() }

                    return Either.Right(ListResult(sortedList, Date(), sortedList.size))
                }

                // Data takes precedence. The error is reported only when data is null, and when
                // both are null control falls through to the indeterminate error.
                chatResponse.error?.let {
                    return Either.Left(ErrorResult(it, null))
                }
            }

            // Reached when a 4xx body was missing or unparsable, or when the response carried
            // neither data nor error.
            Log.e(TAG, "loadInitial() No response body from Chats endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    override suspend fun loadPage(
        area: GroupsChatsArea,
        page: Int
    ): Either<ErrorResult, ListResult<Chat>> {
        TODO("Not yet implemented")
    }

    /**
     * Maps media DTOs to ChatMessageMedia and skips any item missing source, url or type.
     * Thumbnail and size meta are carried over only when present. A null input returns null, and
     * an empty input, or one whose items are all skipped, returns an empty list. For example,
     * [complete item, item with null url] gives one element.
     */
    private fun chatMediaFromDTO(mediaData: List<AppsChatsMediaDTO>?): List<ChatMessageMedia>? {

        mediaData?.let { mediaList ->
            var chatMedia = mutableListOf<ChatMessageMedia>()
            mediaList.forEach { mediaDto ->
                if(mediaDto.source != null && mediaDto.url != null && mediaDto.type != null) {

                    val media = ChatMessageMedia(
                        mediaDto.source,
                        mediaDto.url,
                        mediaDto.type,
                        mediaDto.thumbnail?.let { thumbnailDto ->
                            ChatMessageMediaThumbnail(
                                thumbnailDto.url,
                                thumbnailDto.type,
                                thumbnailDto.meta?.let { meta ->
                                    ChatMediaMeta(
                                        meta.width,
                                        meta.height
                                    )
                                }
                            )
                        },
                        mediaDto.meta?.let { meta ->
                            ChatMediaMeta(
                                meta.width,
                                meta.height
                            )
                        }
                    )
                    chatMedia.add(media)
                }
            }
            return chatMedia.toList()
        }
        return null
    }

    /**
     * Each reaction keeps its emoji, counts its userIds, and is flagged as the current user's when
     * the list contains either the user's people id or THub id. For example, userIds [u1, myId]
     * gives count 2 and true. A null input gives an empty list, and each reaction DTO must carry
     * userIds or the !! throws.
     */
    private fun createReactionsListFromDTO(reactionsData: List<AppsChatsMessageReactionDTO>?): List<ChatMessageReaction> {
        var list = mutableListOf<ChatMessageReaction>()

        val me = THubManager.user

        val myId = me?.peopleUserId
        val thubUserId = me?.tHubUserId

        reactionsData?.forEach { reactionDto ->
            list.add(ChatMessageReaction(
                reactionDto.emoji,
                reactionDto.userIds!!.size,
                reactionDto.userIds.contains(myId) || reactionDto.userIds.contains(thubUserId)
            ))
        }

        return list
    }

    /**
     * Calls getOrFetchMember for each member id in memberIds order, one at a time, and loadChat
     * awaits all of them before mapping the chat's last message.
     */
    private suspend fun preloadChatMembers(church: Church, chat: Chat) {
        for (userId in chat.memberIds) {
            AppsUsersRepository.getOrFetchMember(church, userId)
        }
    }


    /**
     * Success is recognised only by the exact server message "user has been blocked."; any other
     * message is returned as the Left's detail. The local list is changed only on success, by
     * appending the id. Since nothing is deduplicated, blocking an id already in the list adds it
     * a second time.
     */
    suspend fun blockUser(
        orgId: String,
        userID: String
    ): Either<ErrorResult, Boolean> {
        try {
            val data = TCM_CHAT_SERVICE.blockUser(orgId, userID)
            if (data.message == "user has been blocked.") {
                // The local list is updated only after the server confirms, read and set on the
                // main thread so it builds on every earlier update.
                withContext(Dispatchers.Main) {
                    val newIds = blockedUsers.value!!.toMutableList()
                    newIds.add(userID)
                    _blockedUsers.value = newIds
                }
                return Either.Right(true)
            } else {
                return Either.Left(ErrorResult("Connection Error", data.message))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * postValue may be called from any thread but delivers the empty list later on the main
     * thread, so reading blockedUsers.value right after this call can still return the old list.
     */
    fun clearBlockedUsers(){
        _blockedUsers.apply {
            this.postValue(mutableListOf())
        }
    }

    /**
     * Returns null when the DTO is null, belongs to an organization other than the current user's,
     * or is an event without actionBy or with an action other than JOIN or LEAVE. Events keep no
     * sender ids and get type EVENT. Other messages are TEXT, or BLOCKED_TEXT when the server
     * marked them blocked or hidden or the sender's THub id is in blockedUsers.
     */
    fun createMessageFromDTO(
        orgId: String,
        chat: Chat,
        chatMsgDTO: AppsChatsMessageDTO?
    ): ChatMessage? {
        val me = THubManager.user

        chatMsgDTO?.let { cdto ->
            if(!cdto.organizationId.isNullOrBlank() &&
                cdto.organizationId != me!!.organizationId) {
                return null
            }

            cdto.event?.let { event ->
                if(event.actionBy == null) {
                    return null
                }

                if(event.action == GroupEventAction.JOIN ||
                    event.action == GroupEventAction.LEAVE) {

                        // Only events created after the chat's last processed read time, or any
                        // event when no read time is recorded, reach the member lookup.
                        val chatSeenAt = chat.lastReadMessageProcessedAt
                        if(chatSeenAt == null || chatSeenAt.isBefore(cdto.createdAt)) {
                            chat.getMember(event.actionBy.peopleUserId)
                            when(event.action) {
                                GroupEventAction.JOIN -> {}
                                GroupEventAction.LEAVE -> {}
                                else -> {}
                            }
                        }
                } else {
                    return null
                }
            }

            // For events, takeIf yields null for both sender ids and the elvis picks EVENT. For
            // example, event != null gives peopleUserId null and type EVENT, and event == null
            // gives the DTO's ids and TEXT.
            val peopleUserId = cdto.peopleUserId.takeIf { cdto.event == null }
            val thubUserId = cdto.thubUserId.takeIf { cdto.event == null }
            var type = CHATMESSAGE_TYPE.TEXT.takeIf { cdto.event == null } ?: CHATMESSAGE_TYPE.EVENT
            var isBlocked = false
            // The THub id check also runs for events, so an event can carry isBlocked true, but
            // only TEXT is downgraded below, so its type stays EVENT.
            val userIdsBlocked = blockedUsers.value

            if (userIdsBlocked != null) {
                isBlocked = userIdsBlocked.contains(cdto.thubUserId)
            }

            // For example, a TEXT message with both server flags false whose sender is in
            // blockedUsers becomes BLOCKED_TEXT with isBlocked true, while a hidden message
            // becomes BLOCKED_TEXT with isBlocked left at the server's value.
            if(type == CHATMESSAGE_TYPE.TEXT && (cdto.isBlocked || cdto.isHidden || isBlocked)) {
                type = CHATMESSAGE_TYPE.BLOCKED_TEXT;
            }

            // The replied-to message is passed on only as its id, taken from replyTo.
            return ChatMessage(
                cdto.id,
                chat,
                type,
                peopleUserId,
                thubUserId,
                null,   // do we have to retrieve by ID?
                cdto.replyTo?.id,
                cdto.createdAt,
                cdto.updatedAt,
                cdto.text,
                cdto.event,
                createReactionsListFromDTO(cdto.reactions),
                chatMediaFromDTO(cdto.media),
                isBlocked = cdto.isBlocked || isBlocked,
                isHidden = cdto.isHidden
            )

        }

        return null
    }

    /**
     * Requires membership before any request is made. A completed call returns Right(true)
     * straight from inside the try, without reading the response. A 4xx body with a non-blank
     * error becomes a Left with that error and message. A 4xx with no usable body or error ends in
     * the indeterminate error.
     */
    suspend fun deleteMessage(
        chatAwareArea: ChatAwareArea,
        chat: Chat,
        message: ChatMessage
    ) : Either<ErrorResult, Boolean> {
        if(!chat.amIMember()) {
            Log.e(TAG, "deleteMessage()  You are not a member of this chat id ${chat.id}")
            return Either.Left(ErrorResult("Invalid chat", "You are not a member of this chat"))
        }

        try {
            val church = chatAwareArea.church
            val deleteResponse = try {
                DATA_SERVICE.deleteMessage(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chat.id,
                    messageId = message.id
                )
                return Either.Right(true)
            } catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(PlainResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if(deleteResponse != null) {
                // isNullOrBlank also covers null, so an empty or whitespace-only error string
                // counts as no error.
                if(deleteResponse.error != null && !deleteResponse.error.isNullOrBlank()) {
                    return Either.Left(ErrorResult(deleteResponse.error, deleteResponse.message))
                }
            }

            Log.e(TAG, "deleteMessage() No response body from Apps Chat endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))


        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Hides a message through the service's blockMessage call. Success requires the exact text
     * "the message has been blocked.", and nothing local is changed here.
     */
    suspend fun hideMessage(orgId: String, chatID: String, messageID: String): Either<ErrorResult, Boolean>{
        try {
            val data = TCM_CHAT_SERVICE.blockMessage(orgId, chatID, messageID)
            if (data.message == "the message has been blocked.") {

                return Either.Right(true)
            } else {
                return Either.Left(ErrorResult("Connection Error", data.message))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Fetches one chat by id and builds it through the area; a null from createChat becomes an
     * "Invalid chat data" Left. Every member is then preloaded before the last message is mapped
     * and attached. HTTP and parsing failures follow the same paths as loadInitial, but the
     * headers come from the area.
     */
    suspend fun loadChat(
        chatAwareArea: ChatAwareArea,
        chatId: String,
    ): Either<ErrorResult, Chat> {
        try {
            val church = chatAwareArea.church

            val chatResponse = try {
                DATA_SERVICE.getChat(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chatId
                )
            } catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(AppsChatsGetChatInfoResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if (chatResponse != null) {
                chatResponse.data?.let { chatInfo ->
                    var chat = chatAwareArea.createChat(chatInfo)
                        ?: return Either.Left(ErrorResult("Invalid chat data", "The chat data is not valid."))

                    preloadChatMembers(church, chat)

                    chat.lastMessage = createMessageFromDTO(chatAwareArea.church.requireOrganizationId(), chat, chatInfo.lastMessage)

                    return Either.Right(chat)
                }

                // Reached only when data is null; with neither data nor error the method ends in
                // the indeterminate error.
                chatResponse.error?.let {
                    return Either.Left(ErrorResult(it, null))
                }
            }

            Log.e(TAG, "loadChat() No response body from Chats endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Requires membership. Loads up to MESSAGES_LIMIT messages, passing the three offsets
     * unchanged as the before, after and at query values, and any of them may be null. The result
     * is read twice: the first pass collects unknown people ids, which are then fetched, and the
     * second pass maps the messages, so each author has been requested before mapping. Both passes
     * skip messages created before chatSessionStartTime.
     */
    suspend fun loadMessages(
        chatAwareArea: ChatAwareArea,
        chat: Chat,
        offsetBefore: ZonedDateTime?,
        offsetAfter: ZonedDateTime?,
        offsetAt: ZonedDateTime?,
    ): Either<ErrorResult, ListResult<ChatMessage>> {
        try {
            val church = chatAwareArea.church

            if(!chat.amIMember()) {
                Log.e(TAG, "loadMessages() You are not a member of this chat id ${chat.id}")
                return Either.Left(ErrorResult("Invalid chat", "You are not a member of this chat"))
            }

            val chatMessagesResponse = try {
                DATA_SERVICE.getChatMessages(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chat.id,
                    before = offsetBefore,
                    after = offsetAfter,
                    at = offsetAt,
                    limit = MESSAGES_LIMIT
                )
            } catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(AppsChatsMessagesListResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if (chatMessagesResponse != null) {
                chatMessagesResponse.data?.let { messagesList ->
                    val messages = mutableListOf<ChatMessage>()
                    // An unknown id is added once per message that uses it, so the same id can
                    // appear more than once in the batch.
                    val peopleIdsToLoad = mutableListOf<String>()
                    messagesList.forEach { chatMessageDTO ->

                        if(chat.chatSessionStartTime != null &&  chatMessageDTO.createdAt.isBefore(chat.chatSessionStartTime)) {
                            // return@forEach skips only this message and then continues with the
                            // next one.
                            return@forEach
                        }

                        // For events the actor's people id is checked; for ordinary messages it is
                        // the sender's. Messages with neither are not checked.
                        val event = chatMessageDTO.event
                        if (event != null) {
                            val peopleUserId = event.actionBy?.peopleUserId
                            if (peopleUserId != null) {
                                val user = AppsUsersRepository.getMember(peopleUserId)
                                if(user == null) {
                                    peopleIdsToLoad.add(peopleUserId)
                                }
                            }
                        } else if(chatMessageDTO.peopleUserId != null) {
                            val user = AppsUsersRepository.getMember(chatMessageDTO.peopleUserId)
                            if(user == null) {
                                peopleIdsToLoad.add(chatMessageDTO.peopleUserId)
                            }
                        }
                    }

                    // Load missing users
                    if(peopleIdsToLoad.isNotEmpty()) {
                        // Ids are requested in batches of up to 50, one after another. For
                        // example, 120 missing ids go out as 50, 50 and 20.
                        peopleIdsToLoad.chunked(50).forEach { peopleIds ->
                            AppsUsersRepository.getUsersListInfo(church, peopleIds)
                        }
                    }

                    messagesList.forEach { chatMessageDTO ->
                        if(chat.chatSessionStartTime != null &&  chatMessageDTO.createdAt.isBefore(chat.chatSessionStartTime)) {
                            return@forEach
                        }

                        val chatMessage = createMessageFromDTO(chatAwareArea.church.requireOrganizationId(), chat, chatMessageDTO)
                        if(chatMessage != null) {
                            messages.add(chatMessage)
                        }
                    }

                    // The count covers only mapped messages. For example, 100 received, 10 older
                    // than the session start and 2 from another organization give 88.
                    return Either.Right(ListResult(messages, Date(), messages.size))
                }

                // Only used when data is null; the server's message is passed along as the detail.
                chatMessagesResponse.error?.let {
                    return Either.Left(ErrorResult(it, chatMessagesResponse.message))
                }
            }

            Log.e(TAG, "loadMessages() No response body from Apps Chat endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Returns the raw authorization body for a Pusher channel, using the presence endpoint when
     * isPresenceChannel is set and the plain channel endpoint otherwise. A channel name, a socket
     * id and a signed-in user with an organization id are required, and without them the result is
     * an "Authorization error" Left. For a 4xx, the error body is returned as JSON with
     * channel_name added. Other statuses are rethrown to the outer catch.
     */
    suspend fun pusherAuth(
        channelName: String?,
        socketId: String?,
        isPresenceChannel: Boolean
    ): Either<ErrorResult, String> {
        val me = THubManager.user

        try {
            if(channelName == null || socketId == null || me == null || me.organizationId == null) {
                Log.e(TAG, "pusherAuth() no channel name or socketId or organizationId")
                return Either.Left(ErrorResult("Authorization error", "No channel name or socketId or organizationId."))
            }

            // The snake_case field names match the channel_name and socket_id values a Pusher
            // client sends when it asks for channel authorization.
            val pusherReq = PusherAutorizationRequestDTO(
                channel_name = channelName,
                socket_id = socketId
            )
            try {
                val authBody = if (isPresenceChannel) {
                    DATA_SERVICE.presenceAutorizattion(
                        tHubToken = THubManager.getBearerToken(),
                        orgId = me.organizationId!!,
                        body = pusherReq
                    )
                } else {
                    DATA_SERVICE.channelAutorizattion(
                        tHubToken = THubManager.getBearerToken(),
                        orgId = me.organizationId!!,
                        body = pusherReq
                    )
                }

                return Either.Right(authBody)

            } catch (ex: HttpException) {
                // When there is no response or no error body, "{}" is used, so the JSON built
                // below always exists. For example, it becomes {"channel_name": <channelName>}.
                var errorBody = "{}"
                val response = ex.response()
                ex.response()?.let {
                    errorBody = response?.errorBody()?.string()?: "{}"
                    val errorMessage = response?.message()
                }
                // JSONObject throws JSONException when the body isn't a JSON object, and the outer
                // catch reports that as a Connection Error.
                val jsonBodyObj = JSONObject(errorBody)
                jsonBodyObj.put("channel_name", channelName)

                if (ex.response()!!.code() / 100 == 4) {
                    return Either.Left(ErrorResult("Authorization Error", jsonBodyObj.toString()))
                } else {
                    ex.printStackTrace()
                    throw ex
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Requires membership. Sends one emoji reaction for a message and returns that message as the
     * server sends it back, rebuilt through createMessageFromDTO so its counts and own-reaction
     * flags come from the response. If the mapping returns null, the !! throws inside the try and
     * the result is a Connection Error.
     */
    suspend fun react(
        chatAwareArea: ChatAwareArea,
        chat: Chat,
        message: ChatMessage,
        emoji: String
    ): Either<ErrorResult, ChatMessage> {
        if(!chat.amIMember()) {
            Log.e(TAG, "react() You are not a member of this chat id ${chat.id}")
            return Either.Left(
                ErrorResult(
                    "Invalid chat",
                    "You are not a member of this chat"
                )
            )
        }

        try {
            val church = chatAwareArea.church

            // Only the emoji is set in the reaction DTO; the server's copy decides who reacted.
            val body = AppsChatsMessageReactionBodyDTO(reaction = AppsChatsMessageReactionDTO(
                emoji = emoji
            ))

            val chatMessageResponse = try {
                DATA_SERVICE.reactToMessage(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chat.id,
                    messageId = message.id,
                    body = body
                )
            }  catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter =
                            RetrofitServiceBuilder.moshi.adapter(AppsChatsSingleMessageResponseDTO::class.java)

                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if(chatMessageResponse != null) {
                chatMessageResponse.data?.let { messageDTO ->
                    val chatMessage = createMessageFromDTO(chatAwareArea.church.requireOrganizationId(), chat, messageDTO)
                    return Either.Right(chatMessage!!)
                }

                // Only checked when data is null; with neither data nor error the method ends in
                // the indeterminate error.
                chatMessageResponse.error?.let {
                    return Either.Left(ErrorResult(it, chatMessageResponse.message))
                }

            }

            Log.e(TAG, "react() No response body from Apps Chat endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }

    }

    /**
     * Searches the organization's messages by keywords, capped at MESSAGES_LIMIT, and keeps only
     * results whose chatId the area resolves through getChat. Other results are logged and
     * dropped. Unlike the other message calls, there is no membership check here.
     */
    suspend fun searchMessages(
        chatAwareArea: ChatAwareArea,
        query: String
    ): Either<ErrorResult, ListResult<ChatMessage>> {
        try {
            val church = chatAwareArea.church

            val getMessagesBySearchStringResponse = try {
                DATA_SERVICE.searchMessages(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    keywords = query,
                    limit = MESSAGES_LIMIT
                )
            }  catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(AppsChatsMessagesListResponseDTO::class.java)

                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            // A null response, including a 4xx with an unreadable body, skips both branches and
            // reaches the indeterminate error.
            getMessagesBySearchStringResponse?.data?.let {
                val messages = mutableListOf<ChatMessage>()
                it.forEach { chatMessageDTO ->
                    val chat = chatAwareArea.getChat(chatMessageDTO.chatId)
                    if(chat != null) {
                        val chatMessage = createMessageFromDTO(chatAwareArea.church.requireOrganizationId(), chat, chatMessageDTO)
                        if(chatMessage != null) {
                            messages.add(chatMessage)
                        }
                    } else {
                        Log.w(TAG, "searchMessages() received message with id ${chatMessageDTO.id} from an invalid area: ${chatMessageDTO.chatId}")
                    }
                }

                return Either.Right(ListResult(messages, Date(), messages.size))
            }

            getMessagesBySearchStringResponse?.error?.let {
                return Either.Left(ErrorResult(it, getMessagesBySearchStringResponse.message))
            }

            Log.e(TAG, "searchMessages() No response body from Apps Chat endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Requires membership. Sends text, possibly null, along with optional mention ids and at most
     * one attachment. The body is first built with text only and is rebuilt with a one-item media
     * list when an attachment is given. The sent message is returned, mapped like any other, and a
     * null mapping throws inside the try, giving a Connection Error.
     */
    suspend fun sendMessage(
        chatAwareArea: ChatAwareArea,
        chat: Chat,
        text: String?,
        attachment: ChatMessageMedia?=null,
        mentions: List<String>? = null
    ): Either<ErrorResult, ChatMessage> {
        val church = chatAwareArea.church

        if(!chat.amIMember()) {
            Log.e(TAG, "sendMessage() You are not a member of this chat id ${chat.id}")
            return Either.Left(ErrorResult("Invalid chat", "You are not a member of this chat"))
        }

        try {
            val textContent = AppsChatsMessageContentDTO(
                text,
                null,
                null,
                mentions
            )
            var messageBody = AppsChatsMessageBodyDTO(
                content = textContent
            )

            if(attachment != null) {
                val mediaList = mutableListOf<AppsChatsMediaDTO>()
                // A thumbnail DTO is built only when the attachment has a thumbnail. For
                // "image/jpeg" attachments, a missing thumbnail url or type falls back to the
                // attachment's own. For example, a jpeg whose thumbnail url is null sends the
                // attachment url in its place. For other types, nulls are passed as they are.
                val mediaThumbnailDTO = attachment.thumbnail?.let {
                    val thumbnailMetaDTO = it.meta?.let { meta ->
                        AppsChatsMediaMetaDTO(
                            meta.width,
                            meta.height
                        )
                    }

                    if(attachment.type == "image/jpeg") {
                        AppsChatsMediaThumbnailDTO(
                            it.url ?: attachment.url,
                            it.type ?: attachment.type,
                            thumbnailMetaDTO
                        )
                    } else {
                        AppsChatsMediaThumbnailDTO(
                            it.url,
                            it.type,
                            thumbnailMetaDTO
                        )
                    }
                }

                val mediaMetaDTO = attachment.meta?.let {
                    AppsChatsMediaMetaDTO(
                        it.width,
                        it.height
                    )
                }


                // The attachment's source, url and type are copied as they are, with the thumbnail
                // and size DTOs built above.
                val attachmentDTO = AppsChatsMediaDTO(
                    attachment.source,
                    attachment.url,
                    attachment.type,
                    mediaThumbnailDTO,
                    mediaMetaDTO
                )

                mediaList.add(attachmentDTO)

                messageBody = AppsChatsMessageBodyDTO(
                    content = AppsChatsMessageContentDTO(
                        text,
                        null,
                        mediaList,
                        mentions
                    )
                )
            }

            val chatMessageResponse = try {
                DATA_SERVICE.sendMessage(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chat.id,
                    body = messageBody
                )
            }  catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(AppsChatsSingleMessageResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if(chatMessageResponse != null) {
                chatMessageResponse.data?.let {
                    return Either.Right(createMessageFromDTO(
                        chatAwareArea.church.requireOrganizationId(),
                        chat, it
                    )!!)
                }

                chatMessageResponse.error?.let {
                    return Either.Left(ErrorResult(it, chatMessageResponse.message))
                }
            }

            Log.e(TAG, "sendMessage() No response body from Apps Chat endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Success is recognised only by the exact message "user has been unblocked.". On success,
     * remove drops only the first occurrence of the id, and an id that isn't in the list leaves
     * the list unchanged, though the list is still republished.
     */
    suspend fun unblockUser(
        orgId: String,
        userID: String
    ): Either<ErrorResult, Boolean> {
        try {
            val data = TCM_CHAT_SERVICE.unblockUser(orgId, userID)
            if (data.message == "user has been unblocked.") {
                withContext(Dispatchers.Main) {
                    val newIds = blockedUsers.value!!.toMutableList()
                    newIds.remove(userID)
                    _blockedUsers.value = newIds
                }
                return Either.Right(true)
            } else {
                return Either.Left(ErrorResult("Connection Error", data.message))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * The counterpart of hideMessage, calling unblockMessage. Success requires the exact text "the
     * message has been unblocked.", and nothing local is changed.
     */
    suspend fun unhideMessage(orgId: String, chatID: String, messageID: String): Either<ErrorResult, Boolean>{
        try {
            val data = TCM_CHAT_SERVICE.unblockMessage(orgId, chatID, messageID)
            if (data.message == "the message has been unblocked.") {

                return Either.Right(true)
            } else {
                return Either.Left(ErrorResult("Connection Error", data.message))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Requires membership. Marks the given message as the last one read in the chat. Success needs
     * the response's result to equal SUCCESS. A response with another result and no error, or a
     * 4xx without a usable body, ends in the indeterminate error.
     */
    suspend fun updateLastRedMessage(
        chatAwareArea: ChatAwareArea,
        chat: Chat,
        message: ChatMessage
    ): Either<ErrorResult, Boolean> {
        if(!chat.amIMember()) {
            Log.e(TAG, "updateLastRedMessage() You are not a member of this chat id ${chat.id}")
            return Either.Left(ErrorResult("Invalid chat", "You are not a member of this chat"))
        }

        try {
            val church = chatAwareArea.church
            val lastReadResponse = try {
                DATA_SERVICE.updateLastReadMessage(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chat.id,
                    messageId = message.id
                )
            }  catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if (it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(PlainResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if(lastReadResponse != null) {
                if (SUCCESS == lastReadResponse.result) {
                    return Either.Right(true)
                }

                lastReadResponse.error?.let {
                    return Either.Left(ErrorResult(it, lastReadResponse.message))
                }
            }

            Log.e(TAG, "updateLastRedMessage() No response body from Apps Chat endpoint!!")
            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))
        }
    }

    /**
     * Requires membership. Uploads the file as the multipart form field "file", with its own name
     * and the MIME type from FileUtils.getMimeType. The whole response DTO is returned only when
     * its data is set, and any other outcome without an exception gives the indeterminate error,
     * so the server's error text isn't passed on.
     */
    suspend fun uploadMedia(
        chatAwareArea: ChatAwareArea,
        chat: Chat,
        file: File
    ): Either<ErrorResult, AppsChatsMediaUploadResponseDTO> {
        val church = chatAwareArea.church

        if(!chat.amIMember()) {
            Log.e(TAG, "uploadMedia() You are not a member of this chat id ${chat.id}")
            return Either.Left(ErrorResult("Invalid chat", "You are not a member of this chat"))
        }

        try {
            // toMediaType throws IllegalArgumentException for a malformed type string, and the
            // outer catch reports it as a Connection Error.
            val requestBody = file.asRequestBody(FileUtils.getMimeType(file).toMediaType())
            val multipartBody = MultipartBody.Part.createFormData("file", file.name, requestBody)

            val chatMediaUploadResponse = try {
                DATA_SERVICE.uploadMedia(
                    tHubToken = THubManager.getBearerToken(),
                    repositoryHeaders = chatAwareArea.repositoryHeaders,
                    orgId = church.requireOrganizationId(),
                    chatId = chat.id,
                    file = multipartBody
                )
            }  catch (ex: HttpException) {
                ex.printStackTrace()
                ex.response()!!.let {
                    if(it.code() / 100 == 4) {
                        val jsonAdapter = RetrofitServiceBuilder.moshi.adapter(AppsChatsMediaUploadResponseDTO::class.java)
                        it.errorBody()?.string()?.let {
                            try {
                                jsonAdapter.fromJson(it)
                            } catch (ex: JsonDataException) {
                                ex.printStackTrace()
                                null
                            }
                        }
                    } else {
                        throw ex
                    }
                }
            }

            if(chatMediaUploadResponse != null && chatMediaUploadResponse.data != null) {
                return Either.Right(chatMediaUploadResponse)
            }

            return Either.Left(ErrorResult("Indeterminate error", "An unknown error has occurred."))

        } catch (ex: Exception) {
            ex.printStackTrace()
            return Either.Left(ErrorResult("Connection Error", ex.localizedMessage))

        }
    }
}
