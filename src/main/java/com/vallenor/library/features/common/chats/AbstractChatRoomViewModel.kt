/*
 * Base ViewModel for one chat room: it loads a Chat by id, keeps its message list and exposes
 * loading, error, unread-count and typing state as LiveData. The chat is fetched through the
 * subclass's getOrCreateChat only once chat is observed. Nearly every action first checks
 * chat.value, so calls made before that load are dropped or only logged. Each message change
 * copies _messages, edits the copy and posts it, while messages mirrors _messages and re-marks
 * entries whose authors become blocked or unblocked. Network work runs in viewModelScope on
 * Dispatchers.IO, and incoming DTO events enter through updateMessagesWith and addNewMessage.
 */
package com.vallenor.library.features.common.chats

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import arrow.core.Either
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.vallenor.library.LibApplication
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.CHATMESSAGE_TYPE
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.model.ChatMessageMedia
import com.vallenor.library.model.ChatType
import com.vallenor.library.model.Church
import com.vallenor.library.model.PeopleGroupMember
import com.vallenor.library.model.User
import com.vallenor.library.repository.ErrorResult
import com.vallenor.library.util.FileUtils
import com.vallenor.library.util.NetworkState
import com.vallenor.library.viewmodel.SingleLiveEvent
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A general class to handle any type of chat room.
 * Requires helpers from the chat types implementing it to build their specific data.
 */
abstract class AbstractChatRoomViewModel(
        application: LibApplication,
        val area: ChatAwareArea,
        val chatId: String): AndroidViewModel(application) {

    /**
     * TAG labels log entries; DEBUG gates every Log.d call in this class, so transcode and paging
     * logs appear only when it is set to true.
     */
    companion object {
        internal val TAG: String = AbstractChatRoomViewModel::class.java.simpleName
        // Enable this for debug purposes
        private const val DEBUG = false
    }

    /**
     * Status of chat loading and message paging; per-message actions report through
     * messageNetworkStatus instead, and postError sets this one to FAILED.
     */
    val networkStatus = MutableLiveData(NetworkState.Status.IDLE)
    /**
     * Shared repository object used here for loading messages, blocked users and turning DTOs into
     * ChatMessage instances.
     */
    val repository = AppsChatsRepository
    /**
     * One-shot error events fed by both postError and postMessageError, so failures from either
     * status stream arrive here.
     */
    val error = SingleLiveEvent<ErrorResult>()
    // Messages -------------------------------------------------------------------------------------------------------------------------------------------------------------
    val selectedMessage = MutableLiveData<String?>()
    /**
     * Written with postValue, so getSelectedMessageBitmap may still return the previous bitmap
     * until the main thread applies the new one.
     */
    private val selectedMessageBitMap = MutableLiveData<Bitmap>()
    /**
     * Mutable backing list for typingMembers; updateTypingMember edits it and posts a toList copy,
     * so each posted value is a separate snapshot.
     */
    private val typingMembersList = mutableListOf<PeopleGroupMember>()
    private val typingMembers: MutableLiveData<List<PeopleGroupMember>> = MutableLiveData(
        typingMembersList
    )
    /**
     * Maps the typing count to a label: three members typing yields "3 people are typing...", and
     * none yields an empty string.
     */
    val activityMessage: LiveData<String> = typingMembers.map { members ->
        // Describe how many members are typing right now
        when (members.size) {
            0 -> ""
            1 -> "Someone is typing..."
            else -> "${members.size} people are typing..."
        }
    }
    /**
     * The liveData block runs only once chat gets an active observer, so unreadMessagesCount,
     * declared further down, is already initialized when it is posted here. The cast to
     * MutableLiveData lets code in this module replace the chat later through _chat.
     */
    internal val _chat: MutableLiveData<Chat?> = liveData {
        // Without a logged-in user the chat resolves to null and networkStatus becomes FAILED
        // through postError.
        if (!THubManager.isLoggedIn) {
            emit(null)
            postError(ErrorResult("Unauthorized", "User is not logged in."))
            return@liveData
        }

        networkStatus.postValue(NetworkState.Status.RUNNING)
        val chat = getOrCreateChat(chatId)
        // A null result from getOrCreateChat leaves unreadMessagesCount unset and marks loading
        // FAILED; null is still emitted so observers learn the load ended.
        if (chat != null) {
            unreadMessagesCount.postValue(chat.unreadMessagesCount)
            networkStatus.postValue(NetworkState.Status.SUCCESS)
        } else {
            postError(ErrorResult("Unknown chat", "The requested chat doesn't exist."))
        }
        emit(chat)
    } as MutableLiveData<Chat?>
    /**
     * Read-only view of _chat; the actions below check its value before doing any work.
     */
    val chat: LiveData<Chat?> = _chat
    /**
     * Unread text messages from other users: seeded from the loaded chat, raised by addNewMessage
     * and recomputed by updateLastReadMessage.
     */
    val unreadMessagesCount: MutableLiveData<Int> = MutableLiveData()
    /**
     * Collection of blocked user ids from the repository, matched against each message's
     * thubUserId.
     */
    private val blockedUsers = repository.blockedUsers
    /**
     * Source of the message list; writers in this class copy it, change the copy and post the
     * result instead of editing the current list in place.
     */
    internal val _messages: MutableLiveData<List<ChatMessage>> = MutableLiveData(emptyList())
    /**
     * Observers read this list: the _messages source copies each value straight through, while the
     * blockedUsers source rewrites block flags and posts the result back to _messages, which then
     * reaches here through the first source.
     */
    val messages = MediatorLiveData<List<ChatMessage>>().apply {
        addSource(_messages) { value = it }
        addSource(blockedUsers) {
            var changed = false
            // If _messages has no value the map yields null, changed stays false and nothing is
            // posted.
            val msgs = _messages.value?.map { msg ->
                val isIgnored = blockedUsers.value!!.contains(msg.thubUserId)
                // Only messages whose blocked flag differs from the current blocked set are
                // replaced through blockMessage; blocking one author flips just that author's
                // messages.
                if (isIgnored != msg.isBlocked) {
                    changed = true
                    msg.blockMessage(isIgnored)
                } else {
                    msg
                }
            }
            // Posting only when a flag flipped avoids pushing an identical list to observers on
            // every blocked-set update.
            if (changed) {
                _messages.postValue(msgs!!)
            }
        }
    }
    /**
     * Set by postDraftedMessage and cleared by clearDraftedMessage, both through postValue.
     */
    private val _draftedMessage: MutableLiveData<ChatMessage?> = MutableLiveData()
    val draftedMessage: LiveData<ChatMessage?> = _draftedMessage
    /**
     * Tracks send, react, delete, hide, unhide, upload and read-marker calls separately from chat
     * loading.
     */
    internal val messageNetworkStatus = MutableLiveData(NetworkState.Status.IDLE)

    /**
     * Ten seconds (10 × 1000 ms) between the latest startTyping call and the Pusher connection
     * check.
     */
    private val timerDelay = 10L * 1000L

    /**
     * Replaced on every startTyping call after the old one is cancelled, so only one check is
     * pending at a time.
     */
    private var typingTimer: Timer? = null

    /*********************************************************************************************
     *********************************************************************************************
     * Helper functions
     *********************************************************************************************
     *********************************************************************************************/

    /**
     * Uploads the media at the given Uri, transcoding MP4 videos first, and passes the uploaded media to [onUpload].
     */
    fun uploadMedia(mediaUri: Uri, onUpload: (ChatMessageMedia) -> Unit) {
        // Nothing is uploaded and onUpload is never called if the chat has not loaded yet. If
        // FileUtils.getPath returns null, the !! throws a NullPointerException on the calling
        // thread.
        chat.value?.let { chat ->
            val file = File(FileUtils.getPath(getApplication(), mediaUri)!!)
            // Only MP4 videos are transcoded; every other MIME type, including other video
            // formats, is uploaded from the original Uri.
            val mimeType = FileUtils.getMimeType(file)
            if (mimeType == "video/mp4") {
                // Transcode the video to upload as MP4.
                val uploadFile = File.createTempFile("acme_upload_", ".mp4")
                // The temp file receives the transcoded output and is the file that gets uploaded;
                // the listener below drives the rest of the flow.
                Transcoder.into(uploadFile.absolutePath)
                    .addDataSource(FileInputStream(file).fd)
                    .setListener(object : TranscoderListener {
                        override fun onTranscodeProgress(progress: Double) {
                            if (DEBUG) {
                                Log.d(TAG, "Video transcoded (${(progress * 100).toInt()}%)")
                            }
                        }

                        // The upload starts only from this callback, so for MP4 input the original
                        // file itself is not sent.
                        override fun onTranscodeCompleted(successCode: Int) {
                            if (DEBUG) {
                                Log.d(TAG, "Video transcode completed")
                            }
                            uploadUriMedia(chat, uploadFile, onUpload)
                        }

                        // On cancel or failure no upload is started and onUpload is not called; a
                        // failure only prints its stack trace.
                        override fun onTranscodeCanceled() {
                            if (DEBUG) {
                                Log.d(TAG, "Video transcode cancelled")
                            }
                        }

                        override fun onTranscodeFailed(exception: Throwable) {
                            if (DEBUG) {
                                Log.d(TAG, "Video transcode failed")
                            }
                            exception.printStackTrace()
                        }
                    }).transcode()
            } else {
                uploadUriMedia(chat, mediaUri, onUpload)
            }
        }
    }

    /**
     * Resolves the Uri to a filesystem path and hands it to the File overload; the same !! rule
     * applies when no path is found.
     */
    private fun uploadUriMedia(chat: Chat, uri: Uri, onUpload: (ChatMessageMedia) -> Unit) {
        val file = File(FileUtils.getPath(getApplication(), uri)!!)
        uploadUriMedia(chat, file, onUpload)
    }

    /**
     * Shared upload path for both branches of uploadMedia: marks messageNetworkStatus RUNNING,
     * runs uploadUriMediaCoroutine on Dispatchers.IO, then calls onUpload back on the
     * viewModelScope dispatcher, which is the main thread.
     */
    private fun uploadUriMedia(chat: Chat, file: File, onUpload: (ChatMessageMedia) -> Unit) {
        messageNetworkStatus.postValue(NetworkState.Status.RUNNING)

        viewModelScope.launch {
            // Filled by the coroutine's callback; stays null when the upload reports no media.
            var uploaded: ChatMessageMedia? = null
            withContext(Dispatchers.IO) {
                uploadUriMediaCoroutine(chat, file) { uploaded = it }
            }
            // A failed upload has posted its error and gives no media.
            uploaded?.let { onUpload.invoke(it) }
        }
    }

    /**
     * Loads the Chat with the given id, creating it if needed.
     */
    abstract suspend fun getOrCreateChat(chatId: String): Chat?

    /**
     * Returns the cached [Chat] with the given id, if any.
     */
    abstract fun getChat(chatId: String): Chat?

    /**
     * Replaces a message in the list with the new version if it exists.
     */
    internal fun updateMessagesWith(newMsg: ChatMessage): Boolean {
        // Returns true only when a message with the same id is already listed; an unknown id, or a
        // chat that has not loaded, leaves the list untouched and returns false.
        chat.value?.let { chat ->
            val newList = mutableListOf<ChatMessage>()
            // Copying first keeps the current list unchanged for observers until the posted
            // replacement arrives.
            _messages.value?.let { newList.addAll(it) }
            // Find if already exist and replace message with newObject if so
            val oldMsg = newList.find { msg -> msg.id == newMsg.id }
            oldMsg?.let {
                val position = newList.indexOf(oldMsg)
                if (position > -1) {
                    newList[position] = newMsg
                }
                // postValue applies later on the main thread, so _messages.value still holds the
                // old list right after this call, and a second call made before then also starts
                // from that old list.
                _messages.postValue(newList.toList())
                return true
            }
        } ?: Log.w(
            TAG,
            "updateMessagesWith() chat but it's not initialized yet. chat.id: ${chatId}"
        )
        return false
    }

    /**
     * Builds a ChatMessage from a realtime DTO and replaces the listed one; false when the
     * organization id or chat is missing, the DTO yields no message, or no message with that id is
     * listed.
     */
    fun updateMessagesWith(messageDTO: AppsChatsMessageDTO): Boolean {
        area.church.organizationId?.let { orgId ->
            chat.value?.let { chat ->
                repository.createMessageFromDTO(orgId, chat, messageDTO)?.let { newMsg ->
                    return updateMessagesWith(newMsg)
                }
            } ?: Log.w(
                TAG,
                "updateMessagesWith() chat but it's not initialized yet. chat.id: ${chatId}"
            )
        } ?: Log.w(TAG, "Organization Id is not set")
        return false
    }

    /**
     * Removes each message whose id equals the event's id; returns true whenever the chat is
     * loaded, even when nothing matched.
     */
    fun updateMessagesWith(deleteDTO: AppsChatsDeleteEventDTO): Boolean {
        chat.value?.let {
            val residualMessages = mutableListOf<ChatMessage>()
            residualMessages.addAll(_messages.value?.filter {
                it.id != deleteDTO.id
            } ?: listOf())
            _messages.postValue(residualMessages)
            return true
        } ?: Log.w(
            TAG,
            "updateMessagesWith() Delete but it's not initialized yet. chat.id: ${chatId}"
        )
        return false
    }

    /**
     * For chat-level failures; message actions use postMessageError so the two status streams stay
     * independent.
     */
    internal fun postError(errorValue: ErrorResult) {
        networkStatus.postValue(NetworkState.Status.FAILED)
        error.postValue(errorValue)
    }

    internal fun postMessageError(errorValue: ErrorResult) {
        messageNetworkStatus.postValue(NetworkState.Status.FAILED)
        error.postValue(errorValue)
    }

    /**
     * Empty in this class, so only subclasses that override it react to chat updates.
     */
    open fun updatedChat(chat: Chat) {
    }

    /**
     * Called with the full merged list after each load and each new message; empty here, so
     * subclasses that track members override it.
     */
    open fun updateMembersList(items: List<ChatMessage>) {
    }

    /*********************************************************************************************
     *********************************************************************************************
     * API calls
     *********************************************************************************************
     *********************************************************************************************/

    /**
     * Takes care of the network call to get the next messages for the current chat.
     *
     *  @param messageCreatedAt The ZonedDateTime of the last message to load previous ones.
     */
    fun loadMessagesAt(messageCreatedAt: ZonedDateTime?) {
        // Only a warning is logged while the chat is not loaded.
        chat.value?.let { chat ->
            networkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // The repository call runs on Dispatchers.IO; the result is handled on
                    // Dispatchers.Main so the _messages value read below is the one the main
                    // thread sees.
                    val result = repository.loadMessages(area, chat, messageCreatedAt, null, null)

                    withContext(Dispatchers.Main) {
                        when (result) {
                            is Either.Right -> {
                                // Without an organization id the page is dropped, nothing is
                                // posted and networkStatus stays RUNNING.
                                val organizationId = area.church.organizationId
                                if (organizationId != null) {
                                    val messages = mutableListOf<ChatMessage>()
                                    _messages.value?.let { messages.addAll(it) }
                                    // Newest createdAt among this page, used below to move the
                                    // chat's lastTextMessageAt forward.
                                    var lastTimeStamp: Instant? = null

                                    if (DEBUG) {
                                        Log.d(
                                            TAG,
                                            "loadMessagesAt() API: request created before ${messageCreatedAt}, received ${result.value.items?.size}"
                                        )
                                    }

                                    result.value.items?.forEach { newMessage ->
                                            run {
                                                messages.add(newMessage)
                                                // Find the most recent message and set is as the last one of the chat.
                                                val createdAt =
                                                    newMessage.createdAt.toInstant().toEpochMilli()
                                                // Keeps the maximum: a page with messages at 10:01,
                                                // 10:05 and 10:03 ends with 10:05.
                                                if (lastTimeStamp == null || lastTimeStamp!!.toEpochMilli() < createdAt) {
                                                    lastTimeStamp = newMessage.createdAt.toInstant()
                                                }

                                                // Authors of group-channel messages are added to
                                                // chat.members; addMemberToChat blocks this
                                                // main-thread callback until any fetch it needs
                                                // finishes.
                                                if (chat.type == ChatType.GROUP_CHANNEL) {
                                                    newMessage.authorId?.let { addMemberToChat(chat, it) }
                                                }
                                            }
                                    }
                                    // Make sure it has the latest message set
                                    chat.lastTextMessageAt =
                                        if (messageCreatedAt != null) chat.lastTextMessageAt else
                                            if (lastTimeStamp != null && chat.lastTextMessageAt != null && chat.lastTextMessageAt!!.toInstant()
                                                .isBefore(lastTimeStamp)
                                            ) {
                                                // When loading the latest page, a newer message
                                                // moves lastTextMessageAt forward: stored 10:00 and
                                                // newest loaded 10:05 gives 10:05 UTC. Paging with a
                                                // time keeps the stored value, and a missing stored
                                                // value takes the page's newest.
                                                ZonedDateTime.ofInstant(lastTimeStamp, ZoneOffset.UTC)
                                            } else {
                                                chat.lastTextMessageAt ?: lastTimeStamp?.let {
                                                    ZonedDateTime.ofInstant(it, ZoneOffset.UTC)
                                                }
                                            }

                                    // Subclasses see the merged old and new messages before the
                                    // list is posted.
                                    updateMembersList(messages)

                                    // The list is kept oldest first after a load, so new messages
                                    // are appended after the newest.
                                    _messages.postValue(messages.sortedBy { it.createdAt.toInstant() }
                                        .toList())
                                    // SUCCESS once no more messages are returned.
                                    networkStatus.postValue(
                                        if (result.value.items?.isEmpty() == true) {
                                            NetworkState.Status.SUCCESS
                                        } else {
                                            // A non-empty page, or items being null, leaves the
                                            // status RUNNING.
                                            NetworkState.Status.RUNNING
                                        }
                                    )
                                } else {
                                    Log.w(TAG, "Organization Id is not set")
                                }
                            }

                            is Either.Left -> {
                                if (DEBUG) {
                                    Log.d(
                                        TAG,
                                        "loadMessagesAt() Error: ${result.value.reason} -> ${result.value.message}"
                                    )
                                }
                                // Loading failures mark networkStatus FAILED and emit the error
                                // event.
                                postError(result.value)
                            }
                        }
                    }
                }
            }
        } ?: Log.w(TAG, "loadMessagesAt() chat is not initialized yet. chat.id: ${chatId}")
    }

    /**
     * Replaces the messages with those up to the given time (a notified message and the ones
     * before it).
     */
    fun loadMessagesAround(messageCreatedAt: ZonedDateTime) {
        // Work is done by loadMessagesAndPost on Dispatchers.IO; when the chat is not loaded
        // nothing happens and nothing is logged.
        chat.value?.let { chat ->
            networkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch(Dispatchers.IO) { loadMessagesAndPost(chat, messageCreatedAt) }
        }
    }

    /**
     * Call this function with no parameter to load the latest messages of this Chat.
     */
    fun loadLatestMessages() {
        loadMessagesAt(null)
    }

    /**
     * Sends a message with optional media and mentions to the current Chat; [onSend] gets whether it succeeded.
     */
    fun sendMessage(text: String, media: ChatMessageMedia? = null, mentions: List<String>? = null,
                    onSend: (Boolean) -> Unit) {
        // Before the chat loads only a warning is logged and onSend is never called.
        chat.value?.let { chat ->
            messageNetworkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch {
                // Stays false unless the coroutine's callback reports success, so onSend gets
                // false when no result is reported.
                var sent = false
                withContext(Dispatchers.IO) {
                    sendMessageCoroutine(chat, text, media, mentions) { sent = it }
                }
                // Runs on the viewModelScope dispatcher, so onSend is called on the main thread.
                onSend.invoke(sent)
            }
        } ?: Log.w(TAG, "sendMessage() but it's not initialized yet. chat.id: ${chatId}")
    }

    /**
     * Sends emoji reaction to the message
     */
    fun sendReactionToMessage(message: ChatMessage, emoji: String) {
        // React, delete, hide and unhide share one pattern: mark messageNetworkStatus RUNNING and
        // run the matching coroutine on Dispatchers.IO; each is skipped without a log before the
        // chat loads.
        chat.value?.let { chat ->
            messageNetworkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch(Dispatchers.IO) {
                sendReactionToMessageCoroutine(chat, message, emoji)
            }
        }
    }

    fun deleteMessage(message: ChatMessage) {
        chat.value?.let { chat ->
            messageNetworkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch(Dispatchers.IO) {
                deleteMessageAndNotify(chat, message)
            }
        }
    }

    /**
     * Update our User's lastReadMessage of the Chat associated with this ViewModel.
     */
    open fun updateLastReadMessage(message: ChatMessage) {
        // Update the unread messages count so it displays on time
        chat.value?.let { chat ->
            _messages.value?.let { msgs ->
                var unread = 0
                // indexOf uses equals; a message not found in the list leaves the unread count as
                // it was.
                val messageIndex = msgs.indexOf(message)
                if (messageIndex >= 0) {
                    // Counts only messages after the read one. Example: read A, then B (text,
                    // other user), C (text, own), D (image, other user) gives 1.
                    for (index in messageIndex + 1 until msgs.size) {
                        val otherMessage = msgs[index]
                        // With no logged-in user, authorId is compared to null, so only messages
                        // with a null author are excluded.
                        val user = THubManager.user
                        // Count only text messages not sent by ourselves
                        if (otherMessage.msgType == CHATMESSAGE_TYPE.TEXT &&
                                otherMessage.authorId != user?.peopleUserId) {
                            unread++
                        }
                    }
                    val previousUnread = unreadMessagesCount.value
                    // Posts only when the count changed or was never set, sparing observers
                    // repeated values.
                    if (previousUnread == null || unread != previousUnread) {
                        chat.unreadMessagesCount = unread
                        unreadMessagesCount.postValue(unread)
                    }
                }
            }

            // Update the remote last read message
            if (message.id.isNotEmpty()) {
                // Only messages with a non-empty id update the remote read marker.
                messageNetworkStatus.postValue(NetworkState.Status.RUNNING)
                viewModelScope.launch(Dispatchers.IO) {
                    updateLastReadMessageCoroutine(chat, message)
                }
            } else {
                Log.w(
                    TAG,
                    "updateLastReadMessage() last message read is a dummy one we are just sending to server."
                )
            }
        }
    }

    fun hideMessage(message: ChatMessage) {
        chat.value?.let { chat ->
            messageNetworkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch(Dispatchers.IO) {
                hideMessageAndNotify(chat, message)
            }
        }
    }

    fun unhideMessage(message: ChatMessage) {
        chat.value?.let { chat ->
            messageNetworkStatus.postValue(NetworkState.Status.RUNNING)
            viewModelScope.launch(Dispatchers.IO) {
                unhideMessageCoroutine(chat, message)
            }
        }
    }

    /**
     * Creates a new [ChatMessage] from the DTO, adds it to the [Chat] and posts the updated list of messages.
     */
    fun addNewMessage(messageDTO: AppsChatsMessageDTO): Boolean {
        // Reads the subclass cache through getChat rather than chat.value, so the result depends
        // on that cache and not on the LiveData.
        val chat = getChat(chatId)
        if (chat != null) {
            // Returns true whenever the organization id is set, even if the DTO yields no message;
            // false only for a missing chat or organization id.
            area.church.organizationId?.let { orgId ->
                messageDTO.peopleUserId?.let { addMemberToChat(chat, it) }
                // Build ChatMessage from the DTO received from the remote server
                repository.createMessageFromDTO(orgId, chat, messageDTO)?.let { newMessage ->
                    val messages = mutableListOf<ChatMessage>()
                    _messages.value?.let { messages.addAll(it) }

                    // Appended at the end without sorting, so the list stays oldest first only
                    // while incoming messages are newer than those held.
                    messages.add(newMessage)
                    // lastMessage is updated for every built message, including the user's own and
                    // non-text ones.
                    chat.lastMessage = newMessage

                    // Do not increment count if is from ourselves
                    val user = THubManager.user
                    val userId = user?.peopleUserId
                    // The count rises only for text from other users that is newer than
                    // lastReadMessageReadAt, or for any such message when no read time is known.
                    // Example: read at 10:00 and a message at 10:02 adds one.
                    if (newMessage.msgType == CHATMESSAGE_TYPE.TEXT &&
                            newMessage.authorId != userId) {
                        chat.lastReadMessageReadAt?.let {
                            if (it.isBefore(newMessage.createdAt)) {
                                chat.unreadMessagesCount++
                                unreadMessagesCount.postValue(chat.unreadMessagesCount)
                            }
                        } ?: apply {
                            // apply runs on the ViewModel itself and only serves as the branch for
                            // a null read time.
                            chat.unreadMessagesCount++
                            unreadMessagesCount.postValue(chat.unreadMessagesCount)
                        }
                    }

                    // Subclasses see the list including the new message before it is posted.
                    updateMembersList(messages)

                    _messages.postValue(messages.toList())
                }
                return true
            } ?: Log.w(TAG, "Organization Id is not set")
        } else {
            Log.w(
                TAG,
                "addNewMessage() Received a message for a chat but it's not initialized yet. " +
                        "chat.id: ${chatId}")
        }
        return false
    }

    /*********************************************************************************************
     *********************************************************************************************
     * Cache interaction
     *********************************************************************************************
     *********************************************************************************************/

    fun getSelectedMessageBitmap(): Bitmap? {
        return selectedMessageBitMap.value
    }

    /**
     * Returns the member for peopleUserId in group channels, fetching and adding it when missing;
     * other chat types give null. runBlocking blocks the calling thread until
     * launchAddMemberToChat completes.
     */
    private fun addMemberToChat(chat: Chat, peopleUserId: String): PeopleGroupMember? {
        var member: PeopleGroupMember? = null
        runBlocking {
            member = if (chat.type == ChatType.GROUP_CHANNEL) {
                // Update the Chat members if its missing any member that post messages to it.
                if (!chat.members.any { it.peopleUserId == peopleUserId }) {
                    chat.members.find { it.peopleUserId == peopleUserId } ?:
                        Ref.ObjectRef<PeopleGroupMember>().also {
                            // launchAddMemberToChat runs in the runBlocking scope and receives the
                            // ObjectRef; join waits for it, and element is read afterwards,
                            // staying null if nothing was set.
                            launchAddMemberToChat(this, chat, peopleUserId, it).join()
                        }.element
                } else {
                    chat.members.find { it.peopleUserId == peopleUserId }
                }
            } else {
                // Non-group chats get no member, so updateTypingMember drops their events.
                null
            }
        }
        return member
    }

    /*********************************************************************************************
     *********************************************************************************************
     * Pusher interaction
     *********************************************************************************************
     *********************************************************************************************/

    fun subscribeToChannel() {
        // No-op until the chat is loaded; isChannelSubscribed returns false under the same
        // condition.
        chat.value?.let { PusherClient.subscribeChannel(it) }
    }

    fun isChannelSubscribed(): Boolean {
        return chat.value?.let { PusherClient.isChannelSubscribed(it) } ?: false
    }

    fun isPusherConnected(): Boolean {
        return PusherClient.isChatsPusherConnected()
    }

    /**
     * Reconnects the Pusher client with the given user and church once the chat is loaded.
     */
    fun reconnectPusher(user: User?, church: Church) {
        // Skipped while the chat is not loaded.
        if (chat.value != null) {
            PusherClient.connectWithUser(user, church)
        }
    }

    /**
     * Sends typing=true at once and restarts the ten-second timer; since each call cancels the
     * previous timer, the connection check runs ten seconds after the latest call.
     */
    fun startTyping() {
        val currentChat = chat.value
        if (currentChat != null) {
            // After the delay, make sure Pusher is connected and the channel is subscribed.
            typingTimer?.cancel()
            typingTimer = Timer()
            // The TimerTask runs on the Timer's own background thread, not the main thread.
            typingTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    val pusher : PusherClient = PusherClient
                    // Reconnects with the current user if Pusher is disconnected, then, if the
                    // channel is not subscribed, unsubscribes before subscribing again.
                    if (!pusher.isChatsPusherConnected()) {
                        pusher.connectWithUser(THubManager.user, area.church)
                    }
                    // currentChat was captured when the task was scheduled, so the check targets
                    // that chat even if chat.value changes meanwhile.
                    if (!pusher.isChannelSubscribed(currentChat)) {
                        pusher.unsubscribeChannel(currentChat)
                        pusher.subscribeChannel(currentChat)
                    }
                }
            }, timerDelay)

            PusherClient.sendTypingStatus(currentChat, true)
        }
    }

    /**
     * Sends typing=false; the pending timer from startTyping is left to run.
     */
    fun stopTyping() {
        val currentChat = chat.value
        if (currentChat != null) {
            PusherClient.sendTypingStatus(currentChat, false)
        }
    }

    /**
     * Adds or removes the member and posts a snapshot; repeating the current state returns early
     * without posting. Example: two typing=true events for one member keep the count at one.
     */
    fun updateTypingMember(memberId: String, typing: Boolean) {
        val chat = getChat(chatId)
        if (chat != null) {
            // Resolved through addMemberToChat, which may block on a fetch; a null result, as for
            // any non-group chat, drops the update.
            val peopleGroupMember = addMemberToChat(chat, memberId)
            if (peopleGroupMember != null) {
                if (typing) {
                    if (typingMembersList.contains(peopleGroupMember)) return
                    typingMembersList.add(peopleGroupMember)
                } else {
                    if (!typingMembersList.contains(peopleGroupMember)) return
                    typingMembersList.remove(peopleGroupMember)
                }
                typingMembers.postValue(typingMembersList.toList())
            }
        }
    }

    /**
     * Delivered through postValue, so the draft reaches observers on the main thread;
     * clearDraftedMessage posts null the same way.
     */
    fun postDraftedMessage(msg: ChatMessage) {
        _draftedMessage.postValue(msg)
    }

    fun clearDraftedMessage() {
        _draftedMessage.postValue(null)
    }

    /**
     * Posts the selected id, or null to clear the selection.
     */
    fun selectMessage(messageId: String?) {
        selectedMessage.postValue(messageId)
    }

    /**
     * Searches _messages and sees only values already applied by postValue.
     */
    fun getMessage(messageId: String): ChatMessage? {
        return _messages.value?.find { it.id == messageId }
    }

    fun setSelectedMessageBitmap(bitmap: Bitmap) {
        selectedMessageBitMap.postValue(bitmap)
    }
}
