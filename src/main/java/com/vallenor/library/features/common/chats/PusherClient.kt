package com.vallenor.library.features.common.chats

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import arrow.core.Either
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionState
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Chat
import com.vallenor.library.model.Church
import com.vallenor.library.model.User
import com.vallenor.library.repository.RetrofitServiceBuilder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The chats' realtime connection (the Pusher protocol, at R.string.config_pusher_url): connected
 * with the signed-in user, it subscribes the private channel of each open chat (authorised by
 * AppsChatsRepository.pusherAuth), hands the new, updated and deleted messages and the typing
 * status of the other members to the open chat room, and sends the user's typing status.
 */
object PusherClient {
    private val TAG = PusherClient::class.java.simpleName

    const val EVENT_NEW_MESSAGE = "new-message"
    const val EVENT_UPDATED_MESSAGE = "updated-message"
    const val EVENT_DELETED_MESSAGE = "deleted-message"
    const val EVENT_TYPING = "client-typing"

    private var pusher: Pusher? = null
    private var userId: String? = null

    /** The open chat rooms by chat id: the ones the events of the chat's channel go to. */
    private val rooms = ConcurrentHashMap<String, AbstractChatRoomViewModel>()

    private val mainHandler = Handler(Looper.getMainLooper())

    private val listener = object : PrivateChannelEventListener {
        override fun onEvent(event: PusherEvent) {
            val chatId = event.channelName.removePrefix(CHANNEL_PREFIX)
            // The chat rooms' lists live on the main thread
            mainHandler.post { route(chatId, event.eventName, event.data) }
        }

        override fun onSubscriptionSucceeded(channelName: String) {
            Log.d(TAG, "Subscribed to $channelName")
        }

        override fun onAuthenticationFailure(message: String?, e: Exception?) {
            Log.w(TAG, "Channel authorization failed: $message")
        }
    }

    private fun route(chatId: String, eventName: String, data: String?) {
        val room = rooms[chatId] ?: return
        if (data == null) return
        try {
            when (eventName) {
                EVENT_NEW_MESSAGE -> messageOf(data)?.let { room.addNewMessage(it) }
                EVENT_UPDATED_MESSAGE -> messageOf(data)?.let { room.updateMessagesWith(it) }
                EVENT_DELETED_MESSAGE -> RetrofitServiceBuilder.moshi.adapter(AppsChatsDeleteEventDTO::class.java)
                    .fromJson(data)?.let { room.updateMessagesWith(it) }
                EVENT_TYPING -> JSONObject(data).let { typing ->
                    // The user's own typing comes back to nobody: client events skip the sender.
                    room.updateTypingMember(typing.getString("peopleUserId"), typing.getBoolean("typing"))
                }
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Unreadable $eventName event of chat $chatId", ex)
        }
    }

    private fun messageOf(data: String): AppsChatsMessageDTO? =
        RetrofitServiceBuilder.moshi.adapter(AppsChatsMessageDTO::class.java).fromJson(data)

    fun registerRoom(room: AbstractChatRoomViewModel) {
        rooms[room.chatId] = room
    }

    fun unregisterRoom(room: AbstractChatRoomViewModel) {
        rooms.remove(room.chatId, room)
    }

    private fun channelName(chat: Chat) = CHANNEL_PREFIX + chat.id

    /**
     * Connects as the user (a null user disconnects); the channels already subscribed stay
     * subscribed across a reconnection.
     */
    @Synchronized
    fun connectWithUser(user: User?, church: Church) {
        if (user == null) {
            pusher?.disconnect()
            pusher = null
            userId = null
            return
        }
        val current = pusher
        if (current != null && userId == user.tHubUserId) {
            if (current.connection.state == ConnectionState.DISCONNECTED) current.connect()
            return
        }
        current?.disconnect()
        val context = LibApplication.getInstance()
        val url = Uri.parse(context.getString(R.string.config_pusher_url))
        val tls = url.scheme == "wss"
        val options = PusherOptions()
            .setHost(url.host)
            .setUseTLS(tls)
            .setChannelAuthorizer { channelName, socketId ->
                val auth = runBlocking {
                    AppsChatsRepository.pusherAuth(channelName, socketId, channelName.startsWith("presence-"))
                }
                when (auth) {
                    is Either.Right -> auth.value
                    is Either.Left -> throw AuthorizationFailureException(auth.value.message)
                }
            }
        if (url.port > 0) {
            if (tls) options.setWssPort(url.port) else options.setWsPort(url.port)
        }
        pusher = Pusher(context.getString(R.string.config_pusher_key), options).also { it.connect() }
        userId = user.tHubUserId
    }

    fun isChatsPusherConnected(): Boolean = pusher?.connection?.state == ConnectionState.CONNECTED

    @Synchronized
    fun subscribeChannel(chat: Chat) {
        val client = pusher ?: connectWithUser(THubManager.user, chat.church).let { pusher } ?: return
        if (client.getPrivateChannel(channelName(chat)) == null) {
            client.subscribePrivate(channelName(chat), listener,
                EVENT_NEW_MESSAGE, EVENT_UPDATED_MESSAGE, EVENT_DELETED_MESSAGE, EVENT_TYPING)
        }
    }

    @Synchronized
    fun unsubscribeChannel(chat: Chat) {
        val client = pusher ?: return
        if (client.getPrivateChannel(channelName(chat)) != null) {
            client.unsubscribe(channelName(chat))
        }
    }

    fun isChannelSubscribed(chat: Chat): Boolean =
        pusher?.getPrivateChannel(channelName(chat))?.isSubscribed == true

    /**
     * Tells the chat's other members that the user types or stopped; sent only on a subscribed
     * channel.
     */
    fun sendTypingStatus(chat: Chat, typing: Boolean) {
        val peopleUserId = THubManager.user?.peopleUserId ?: return
        val channel = pusher?.getPrivateChannel(channelName(chat)) ?: return
        if (channel.isSubscribed && isChatsPusherConnected()) {
            channel.trigger(EVENT_TYPING, JSONObject().put("peopleUserId", peopleUserId).put("typing", typing).toString())
        }
    }

    private const val CHANNEL_PREFIX = "private-chat-"
}
