/*
 * Handles incoming push messages of type "chat" and keeps each chat's remote notification
 * subscriptions in step with local mute settings. Chats are registered with a launch Intent in
 * chatRegistry, which is written to SharedPreferences and reloaded in init. A message for a
 * registered (client type, chat id) pair that is not the open chat posts one notification per
 * message plus a per-chat group summary, built from the in-memory titles and counts.
 * setCurrentChat silences the open chat and removes its notifications, and clearChatRegistry wipes
 * the registry, the preferences and every group. syncSubscriptions reconciles remote subscriptions
 * with the ChatSettings rows in the database, while updateSubscription pushes one chat's settings
 * to its two channels.
 */
package com.vallenor.library.features.common.chats

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.util.Log
import android.util.Pair
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import arrow.core.Either
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.LiveStreamVideoArea
import com.vallenor.library.features.common.chats.db.ChatSettings
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Chat
import com.vallenor.library.model.Church
import com.vallenor.library.notifications.FCMessagesListenerService
import com.vallenor.library.notifications.NotificationsRepository
import com.vallenor.library.notifications.NotificationsSubscriptionItemDTO
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.repository.moshi.InstantWithMicroAdapter
import com.vallenor.library.util.Utils
import com.google.gson.Gson
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A singleton, so the registry, the current chat and all notification bookkeeping are shared by
 * the whole process and live until the process ends.
 */
object ChatsNotificationUtils : FCMessagesListenerService.IncomingMessagesHandler {

    /**
     * Used as the log tag for the warnings in onMessageReceived.
     */
    private val TAG = ChatsNotificationUtils::class.java.simpleName

    private const val DEBUG = false

    private const val XTRA_CHATS_BASE = "com.vallenor.ChatsNotificationUtils"
    const val XTRA_CHAT_CLIENT_TYPE = "$XTRA_CHATS_BASE.XTRA_CHAT_CLIENT_TYPE"
    /**
     * Both keys are put on the copied chat Intent in onMessageReceived, so the screen opened from
     * a notification receives the message id and its creation time.
     */
    const val XTRA_CHAT_MESSAGE_ID = "$XTRA_CHATS_BASE.XTRA_CHAT_MESSAGE_ID"
    const val XTRA_CHAT_MESSAGE_CREATED_AT = "$XTRA_CHATS_BASE.XTRA_CHAT_MESSAGE_CREATED_AT"

    /**
     * Compared with the push "subtype" field; any other value, not only "message", gets the
     * new-message title and body.
     */
    private const val CHAT_NOTIFICATIONS_SUBTYPE_MESSAGE = "message"
    private const val CHAT_NOTIFICATIONS_SUBTYPE_MENTION = "mention"

    /**
     * Preferences file holding the chat registry, with a "COUNT" entry and CHAT_<i>_ keys for
     * indices 0 to COUNT - 1.
     */
    private const val CHAT_PREFS_NAME = "com.vallenorCHATS"

    /**
     * Filled with the organization id and the client type, so organization "42" and client
     * "groups" give "app/org/42/system/chats/client/groups/", the prefix used to fetch this
     * client's subscriptions.
     */
    private const val CHAT_CLIENT_PREFIX = "app/org/%s/system/chats/client/%s/"

    internal val mApplication = LibApplication.getInstance()
    private val GSON = Gson()
    /**
     * The (client type, chat id) of the chat on screen, or null when none is open; messages for it
     * post nothing.
     */
    private var currentChat: Pair<String, String>? = null
    /**
     * Maps (client type, chat id) to (chat title, Intent that opens the chat); a message for a
     * pair not in here is logged and dropped.
     */
    private val chatRegistry = HashMap<Pair<String, String>, Pair<String, Intent>>()

    /**
     * Summary notification id for each chat id, allocated once per group by
     * getSummaryNotificationId.
     */
    private val summaryNotificationIdsByGroup = linkedMapOf<String, Int>()
    /**
     * Chat id for every posted notification id, message and summary alike, so a reset can cancel
     * them all.
     */
    private val notificationsGroupsById = linkedMapOf<Int, String>()
    /**
     * Up to MAX_CACHED_NOTIFICATION_TITLES titles per chat, newest first, shown as the summary's
     * inbox lines.
     */
    private val notificationsTitlesByGroups = linkedMapOf<String, MutableList<String>>()
    /**
     * Messages notified per chat since its group was last reset; unlike the titles, this count is
     * not capped.
     */
    private val notificationsCountByGroups = linkedMapOf<String, Int>()
    /**
     * One counter feeds both message and summary ids, and no reset sets it back, so an id is never
     * handed out twice in a process.
     */
    private var nextNotificationId = 1

    private val settings = mApplication.getSharedPreferences(CHAT_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Runs on first use of the object and rebuilds chatRegistry from the entries that registerChat
     * wrote.
     */
    init {
        val size = settings.getInt("COUNT", 0)
        for (i in 0 until size) {
            val client = settings.getString("CHAT_${i}_CLIENT", "")
            val chatId = settings.getString("CHAT_${i}_CHAT_ID", "")
            val chatTitle = settings.getString("CHAT_${i}_CHAT_TITLE", "")
            // Missing extras default to an empty JSON object, which restores an Intent with no
            // extras.
            val intentExtrasJson = JSONObject(settings.getString("CHAT_${i}_INTENT_EXTRAS_", "{}"))
            // The stored JSON either is the extras map itself or carries it as a JSON string under
            // "mMap"; both forms go through Utils.fromJSON.
            val extras = if (intentExtrasJson.has("mMap")) {
                Utils.fromJSON(JSONObject(intentExtrasJson.getString("mMap")))
            } else {
                Utils.fromJSON(intentExtrasJson)
            }

            // Only "groups" and "livestreams" map to an activity; entries of any other client are
            // skipped, and the next registerChat, which rewrites the file from the registry, drops
            // them.
            val intent = when (client) {
                "groups" -> Intent(mApplication, ChatsActivity::class.java)
                "livestreams" -> Intent(mApplication, LiveStreamVideoArea::class.java)
                else -> null
            }
            if (intent != null) {
                intent.putExtras(extras)
                chatRegistry[Pair(client, chatId)] = Pair(chatTitle, intent)
            }
        }
    }

    /**
     * Allocates a fresh notification id, records its group, caches its title and raises the chat's
     * count, then returns the id with the title and body text. The summary text later reads the
     * count and title list that this call leaves behind.
     */
    internal fun getNotificationId(chatId: String, chatTitle: String, subType: String): Triple<Int, String, String> {
        val titles: MutableList<String> = notificationsTitlesByGroups.getOrPut(chatId, { arrayListOf() })
        val title =
            if (CHAT_NOTIFICATIONS_SUBTYPE_MENTION == subType) mApplication.getString(R.string.chat_settings_notifications_new_mention_title)
            else mApplication.getString(R.string.chat_settings_notifications_new_message_title)
        val content =
            if (CHAT_NOTIFICATIONS_SUBTYPE_MENTION == subType) mApplication.getString(R.string.chat_settings_notifications_new_mention_body, chatTitle)
            else mApplication.getString(R.string.chat_settings_notifications_new_message_body, chatTitle)
        // Ids are counted, so a message and its chat's summary never share one.
        val notificationId = nextNotificationId++
        notificationsGroupsById[notificationId] = chatId
        // Newest title first; for an 11th message the oldest title is trimmed away.
        titles.add(0, title)
        if (titles.size > MAX_CACHED_NOTIFICATION_TITLES) {
            titles.subList(MAX_CACHED_NOTIFICATION_TITLES, titles.size).clear()
        }
        // Counts from 0 for a chat with no entry, so the first message gives 1 and the summary
        // then says one message.
        val count = (notificationsCountByGroups[chatId] ?: 0) + 1
        notificationsCountByGroups[chatId] = count
        return Triple(notificationId, title, content)
    }

    /**
     * Returns null for a pair that was never registered or was dropped by clearChatRegistry.
     */
    private fun getRegisteredChat(client: String, chatId: String): Pair<String, Intent>? {
        return chatRegistry[Pair.create(client, chatId)]
    }

    /**
     * Builds the group summary: a title from chatTitle, a plural body from the message count, and
     * inbox lines from the cached titles. Sharing group key chatId with the message notifications
     * and setting setGroupSummary lets Android bundle them under this one entry.
     */
    internal fun getSummaryNotification(chatId: String, chatTitle: String, smallLogo: Bitmap, bigLogo: Bitmap, pendingIntent: PendingIntent): Notification {
        val count = notificationsCountByGroups[chatId] ?: 0
        val title = mApplication.getString(R.string.chat_settings_notifications_summary_title, chatTitle)
        // The count is both the plural quantity and the format argument, and it falls back to 0
        // for a chat with no recorded count.
        val contentText = mApplication.resources.getQuantityString(R.plurals.chat_settings_notifications_summary_content, count, count)
        return NotificationCompat.Builder(mApplication, "chats")
            .setContentTitle(title)
            .setContentText(contentText)
            .setLargeIcon(bigLogo)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.InboxStyle().setBigContentTitle(title).setSummaryText(contentText).run {
                // run hands the InboxStyle to addLines, which returns it with the chat's titles
                // added.
                addLines(chatId, this)
            })
            .setGroup(chatId)
            .setGroupSummary(true)
            .setSmallIcon(IconCompat.createWithBitmap(smallLogo))
            .build()
    }

    /**
     * Adds the chat's titles in list order, newest first; a chat with no cached titles gets no
     * lines.
     */
    private fun addLines(groupId: String, inboxStyle: NotificationCompat.InboxStyle): NotificationCompat.InboxStyle {
        val titles = notificationsTitlesByGroups[groupId].orEmpty()
        titles.forEach { inboxStyle.addLine(it) }
        return inboxStyle
    }

    /**
     * Returns the chat's summary id, allocating one from the shared counter on first use only. For
     * a first message in chat "c1", getNotificationId takes 1 and this takes 2; a second message
     * takes 3 and reuses 2. The new id is also put in notificationsGroupsById, so resets cancel
     * the summary along with the messages.
     */
    internal fun getSummaryNotificationId(chatId: String): Int =
        summaryNotificationIdsByGroup[chatId] ?: nextNotificationId++.also {
            summaryNotificationIdsByGroup[chatId] = it
            notificationsGroupsById[it] = chatId
        }

    /**
     * Pair equality compares both parts, so a matching chat id under another client type is not
     * current; a null currentChat never matches.
     */
    private fun isCurrentChat(client: String, chatId: String): Boolean {
        return Pair.create(client, chatId) == currentChat
    }

    /**
     * Loads the home church's two bitmaps on the IO dispatcher, then builds and posts the
     * notifications on Main. If there is no home church id or a load throws, it posts nothing.
     */
    private fun launchNewNotification(intent: Intent, subType: String, organizationId: String, chatClientType: String, chatId: String, chatTitle: String, messageId: String, messageCreatedAt: ZonedDateTime) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val icons =
                    try {
                        mApplication.homeChurchId?.let {
                            // Index 0 becomes the small icon and index 1 the large icon in both
                            // the message and the summary notification.
                            arrayOf(ChurchRepository.loadChurchNotificationIconBitmap(it),
                                ChurchRepository.loadChurchLogoBitmap(it)
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Leaves only the IO block, so the coroutine ends without posting.
                        return@withContext
                    } ?: return@withContext
                // All counter and map updates from this path run on the main thread.
                withContext(Dispatchers.Main) {
                    try {
                        // The id, title and count must be recorded before the summary is built, so
                        // its count and lines include this message.
                        val (notificationId, title, content) = getNotificationId(chatId, chatTitle, subType)
                        val summaryNotificationId = getSummaryNotificationId(chatId)
                        // Extras do not count toward PendingIntent identity: the notification id
                        // as request code keeps each notification's chat and message its own.
                        val pendingIntent = PendingIntent.getActivity(mApplication, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        val notification = NotificationCompat.Builder(mApplication, "chats")
                            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(content))
                            .setLargeIcon(icons[1])
                            .setTicker(title)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(pendingIntent)
                            .setGroup(chatId)
                            .setSmallIcon(IconCompat.createWithBitmap(icons[0]))
                            .build()
                        val notificationManager = NotificationManagerCompat.from(mApplication)
                        // A fresh id each time, so each message stays as its own notification
                        // inside the chat's group.
                        notificationManager.notify(notificationId, notification)

                        // Re-posted under the same id for every message, replacing the previous
                        // summary with the new count and lines; the summary opens the newest
                        // message's PendingIntent.
                        notificationManager.notify(summaryNotificationId, getSummaryNotification(chatId, chatTitle, icons[0], icons[1], pendingIntent))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Cancels every tracked summary and message notification, then empties all four bookkeeping
     * maps; nextNotificationId keeps counting.
     */
    private fun resetAllGroups() {
        val notificationManager = NotificationManagerCompat.from(mApplication)
        summaryNotificationIdsByGroup.values.forEach { notificationManager.cancel(it) }
        notificationsGroupsById.keys.forEach { notificationManager.cancel(it) }
        summaryNotificationIdsByGroup.clear()
        notificationsGroupsById.clear()
        notificationsTitlesByGroups.clear()
        notificationsCountByGroups.clear()
    }

    /**
     * Cancels one chat's summary and message notifications and forgets its titles and count, so
     * the next message for it starts a fresh group with a count of 1.
     */
    private fun resetGroup(chatId: String) {
        val notificationManager = NotificationManagerCompat.from(mApplication)
        summaryNotificationIdsByGroup[chatId]?.let { notificationManager.cancel(it) }
        // filterValues builds a separate map, so cancelling runs over a snapshot taken before the
        // entries are removed below.
        notificationsGroupsById.filterValues { it == chatId }.keys.forEach { notificationManager.cancel(it) }
        summaryNotificationIdsByGroup.remove(chatId)
        // removeIf on the values view removes the matching entries from the map itself.
        notificationsGroupsById.values.removeIf { it == chatId }
        notificationsTitlesByGroups.remove(chatId)
        notificationsCountByGroups.remove(chatId)
    }

    /**
     * Wipes the registry, the current chat, the stored preferences and all notifications; until
     * registerChat runs again, chat messages are only logged.
     */
    fun clearChatRegistry() {
        chatRegistry.clear()
        currentChat = null
        settings.edit().clear().apply()
        resetAllGroups()
    }

    /**
     * Clears currentChat only when the given chat is the open one, so closing some other chat
     * leaves it in place; a null chat does nothing.
     */
    fun clearCurrentChat(chat: Chat?) {
        chat?.let { if (isCurrentChat(it.clientType, it.id)) currentChat = null }
    }

    /**
     * Returns false only for messages whose "type" is not "chat"; every chat message returns true,
     * whether it is notified, skipped because the chat is open, or logged as unknown.
     */
    override fun onMessageReceived(data: Map<String, String>): Boolean {
        if ("chat" == data["type"]) {
            val subType = data["subtype"]
            val organizationId = data["organization_id"]
            val chatClientType = data["client_type"]
            val chatId = data["chat_id"]
            val messageId = data["message_id"]
            // "message_created_at" must be present and match the formatter, as it is parsed before
            // any other check.
            val messageCreatedAt = InstantWithMicroAdapter.dateTimeWithMillisFormatter.parse(data["message_created_at"], ZonedDateTime::from)
            // A local copy, so client type and chat id come from the same value even if
            // currentChat changes meanwhile.
            val currentChat = currentChat
            val currentChatClient = currentChat?.first
            val currentChatId = currentChat?.second
            return when {
                chatClientType != null && chatId != null -> {
                    if ((chatClientType == currentChatClient) && (chatId == currentChatId)) {
                        // the chat is open: no notification
                        true
                    } else {
                        val chat = getRegisteredChat(chatClientType, chatId)
                        if (chat != null) {
                            // Intent's copy constructor leaves the registered Intent untouched, so
                            // one message's extras never reach the next.
                            val newIntent = Intent(chat.second).apply {
                                putExtra(XTRA_CHAT_MESSAGE_ID, messageId)
                                putExtra(XTRA_CHAT_MESSAGE_CREATED_AT, messageCreatedAt)
                            }
                            // Here subtype, organization_id and message_id must be present, as
                            // each is taken with !!.
                            launchNewNotification(newIntent, subType!!, organizationId!!, chatClientType, chatId, chat.first, messageId!!, messageCreatedAt)
                            true
                        } else {
                            // Still true, so an unregistered chat is reported as handled.
                            Log.w(TAG, "onMessageReceived() no registered intent for chatClient: '$chatClientType' and chatId: '$chatId'")
                            true
                        }
                    }
                }
                else -> {
                    Log.w(TAG, "onMessageReceived() chatClient: $chatClientType not present")
                    true
                }
            }
        }
        return false
    }

    /**
     * Adds or replaces the chat under (client type, chat id); a repeat call replaces the title and
     * Intent. It then clears the preferences and rewrites the whole registry with indices 0 to
     * size - 1 in HashMap order, which init reads back.
     */
    fun registerChat(chat: Chat, intent: Intent) {
        val key = Pair.create(chat.clientType, chat.id)
        chatRegistry[key] = Pair(chat.title, intent)
        settings.edit().run {
            clear()
            putInt("COUNT", chatRegistry.size)
            var i = 0
            chatRegistry.forEach { (k, v) ->
                putString("CHAT_${i}_CLIENT", k.first)
                putString("CHAT_${i}_CHAT_ID", k.second)
                putString("CHAT_${i}_CHAT_TITLE", v.first)
                // Only the Intent's extras are stored; init rebuilds the target activity from the
                // client type.
                putString("CHAT_${i}_INTENT_EXTRAS_", Utils.toJSON(v.second.extras).toString())
                i++
            }
            apply()
        }
    }

    /**
     * Marks the chat as open, then removes notifications already posted for it; groups are keyed
     * by chat id alone.
     */
    fun setCurrentChat(chat: Chat) {
        currentChat = Pair.create(chat.clientType, chat.id)
        resetGroup(chat.id)
    }

    /**
     * Does nothing without a signed-in user; otherwise it returns at once and works on the IO
     * dispatcher. It fetches the client's remote subscriptions, derives each chat's local
     * ChatSettings from them, writes those rows, unsubscribes unclaimed channels, creates queued
     * subscriptions and stores the results on the Chat objects.
     */
    fun syncSubscriptions(church: Church, clientType: String, chats: List<Chat>) {
        if (THubManager.user == null) return
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val channelsPrefix = String.format(CHAT_CLIENT_PREFIX, church.organizationId, clientType)
                val result = NotificationsRepository.getAllSubscriptions(church, channelsPrefix)
                // A failed fetch ends the sync before any local row or remote subscription
                // changes.
                if (result !is Either.Right) return@withContext

                val dao = mApplication.database.chatSettingsDao()
                // Each matched chat's row is removed from this map, so what is left at the end
                // belongs to no chat in the list and is deleted.
                val localChatSettingsByChatId = linkedMapOf<String, ChatSettings>().apply {
                    dao.loadByClient(clientType).forEach {
                        put(it.chatId!!, it)
                    }
                }

                // Likewise, each matched channel is removed, and the remaining entries are
                // unsubscribed after the loop.
                val remoteChatSubscriptionsByChannelId = linkedMapOf<String, NotificationsSubscriptionItemDTO>().apply {
                    result.value.forEach {
                        put(it.channel, it)
                    }
                }

                val newSubscriptions = arrayListOf<NotificationsSubscriptionItemDTO>()
                val chatSettingsToUpdate = arrayListOf<ChatSettings>()
                val now = ZonedDateTime.now()
                chats.forEach { chat ->
                    var messagesSubscription = remoteChatSubscriptionsByChannelId[chat.notificationsMessagesChannel]
                    var mentionsSubscription = remoteChatSubscriptionsByChannelId[chat.notificationsMentionsChannel]
                    val chatSettings = localChatSettingsByChatId[chat.id]
                    // Set true when the messages subscription is not active now: validUntil
                    // already past with no validFrom, or validFrom still ahead. When validFrom is
                    // set, validUntil is not looked at.
                    var everythingIsExpired = false

                    chat.messagesSubscription = messagesSubscription
                    chat.mentionsSubscription = mentionsSubscription

                    if (messagesSubscription != null) {
                        remoteChatSubscriptionsByChannelId.remove(chat.notificationsMessagesChannel)
                        everythingIsExpired = if (messagesSubscription.validFrom == null) {
                            if (messagesSubscription.validUntil == null) {
                                // both are 'forever'
                                false
                            } else {
                                // validFrom is null ('forever'): expired when validUntil is in the past
                                messagesSubscription.validUntil!!.isBefore(now)
                            }
                        } else {
                            // validFrom is in the future
                            messagesSubscription.validFrom!!.isAfter(now)
                        }
                    } else {
                        // With no remote messages subscription one is queued, and
                        // everythingIsExpired stays false, so the chat is treated as unmuted.
                        messagesSubscription = NotificationsSubscriptionItemDTO("", "", chat.notificationsMessagesChannel, "")
                        newSubscriptions.add(messagesSubscription)
                    }

                    // Active messages: the local row is set to unmuted (mutedFor 0), and the
                    // mentions window is made equal to the messages window.
                    if (!everythingIsExpired) {
                        // reset messages subscription
                        if (chatSettings == null) {
                            // A row is created only when the church has an organization id.
                            if (church.organizationId != null) {
                                chatSettingsToUpdate.add(ChatSettings(clientType, chat.id, church.requireOrganizationId(),
                                    church.id, 0, null, false))
                            }
                        } else {
                            localChatSettingsByChatId.remove(chat.id)
                            if (chatSettings.mutedFor != 0) {
                                chatSettings.mutedFor = 0
                                chatSettings.mutedUntil = null
                                chatSettingsToUpdate.add(chatSettings)
                            }
                        }

                        // reset mentions subscription
                        if (mentionsSubscription != null) {
                            remoteChatSubscriptionsByChannelId.remove(mentionsSubscription.channel)
                            // The mentions subscription is queued for resubscription only when its
                            // window differs from the messages window.
                            if (mentionsSubscription.validFrom != messagesSubscription.validFrom || mentionsSubscription.validUntil != messagesSubscription.validUntil) {
                                mentionsSubscription.validFrom = messagesSubscription.validFrom
                                mentionsSubscription.validUntil = messagesSubscription.validUntil
                                newSubscriptions.add(mentionsSubscription)
                            }
                        } else {
                            newSubscriptions.add(NotificationsSubscriptionItemDTO("", "", chat.notificationsMentionsChannel, "", null, null))
                        }
                    } else {
                        // Muted chat: mutedFor becomes a value from the mute-time table, or -1 for
                        // an indefinite mute.
                        val mutedFor: Int
                        if (messagesSubscription.validFrom != null && (messagesSubscription.validUntil == null || !messagesSubscription.validUntil!!.isBefore(now))) {
                            // Length of the mute in seconds, from its last update, or its creation
                            // when there is none, to validFrom.
                            val interval = messagesSubscription.validFrom!!.toEpochSecond() - (messagesSubscription.updatesAt ?: messagesSubscription.createdAt!!).toEpochSecond()
                            val muteTimes = ChatNotificationSettingsFragment.muteTimesInSecondsRanges
                            var newMutedFor = -1
                            // Scans down from the last index and takes the first entry whose
                            // predecessor is below the interval; with a table of 3600, 28800 and
                            // 86400, an interval of 30000 gives 86400, while one of 3600 or less
                            // matches nothing and stays -1.
                            for (i in muteTimes.indices.reversed()) {
                                if (i > 0 && interval > muteTimes[i - 1]) {
                                    newMutedFor = muteTimes[i].toInt()
                                    break
                                }
                            }
                            mutedFor = newMutedFor
                        } else {
                            mutedFor = -1 // muted indefinitely
                        }

                        val allowMentions: Boolean
                        if (mentionsSubscription != null) {
                            remoteChatSubscriptionsByChannelId.remove(mentionsSubscription.channel)
                            // Mentions count as allowed when their subscription is active now, by
                            // the same tests used for messages.
                            allowMentions = if (mentionsSubscription.validFrom == null) {
                                if (mentionsSubscription.validUntil == null) {
                                    // both are 'forever'
                                    true
                                } else {
                                    // validFrom is null ('forever'): allowed while validUntil is not in the past
                                    !mentionsSubscription.validUntil!!.isBefore(now)
                                }
                            } else {
                                // validFrom is not in the future
                                !mentionsSubscription.validFrom!!.isAfter(now)
                            }
                        } else {
                            // With no mentions subscription, one is queued with mentions allowed;
                            // the fifth constructor argument is the messages validUntil for an
                            // indefinite mute and the current time otherwise.
                            val validUntil = if (mutedFor == -1) messagesSubscription.validUntil else now
                            mentionsSubscription = NotificationsSubscriptionItemDTO("", "", chat.notificationsMentionsChannel, "", validUntil, null)
                            allowMentions = true
                            newSubscriptions.add(mentionsSubscription)
                        }

                        if (chatSettings == null) {
                            if (church.organizationId != null) {
                                chatSettingsToUpdate.add(ChatSettings(clientType, chat.id, church.requireOrganizationId(),
                                    church.id, mutedFor, messagesSubscription.validFrom, allowMentions))
                            }
                        } else {
                            localChatSettingsByChatId.remove(chat.id)
                            // The row is written only when the mute length, its end or the mention
                            // flag changed; mutedUntil mirrors the messages validFrom.
                            if (chatSettings.mutedFor != mutedFor || chatSettings.mutedUntil != messagesSubscription.validFrom || chatSettings.allowMentions != allowMentions) {
                                chatSettings.mutedFor = mutedFor
                                chatSettings.mutedUntil = messagesSubscription.validFrom
                                chatSettings.allowMentions = allowMentions
                                chatSettingsToUpdate.add(chatSettings)
                            }
                        }
                    }
                }
                // Writes the new and changed rows, then deletes rows of chats absent from this
                // sync.
                dao.run {
                    insertAll(*chatSettingsToUpdate.toTypedArray())
                    delete(*localChatSettingsByChatId.values.toTypedArray())
                }
                // Remote subscriptions that no chat claimed; each one is unsubscribed by its id.
                val subscriptionsToDelete = remoteChatSubscriptionsByChannelId.values
                val errors = linkedMapOf<String, Any>()
                subscriptionsToDelete.forEach { subscription ->
                    val channelId = subscription.channel
                    when (val result = NotificationsRepository.unsubscribeToChannel(church, subscription.id)) {
                        is Either.Right -> {

                        }
                        is Either.Left -> {
                            errors[channelId] = result.value
                        }
                    }
                }
                // Subscriptions the server returned for the queued ones, keyed by the channel in
                // each response.
                val newChatSubscriptionsByChannel = linkedMapOf<String, NotificationsSubscriptionItemDTO>()
                newSubscriptions.forEach { subscription ->
                    val channelId = subscription.channel
                    when (val result = NotificationsRepository.subscribeToChannel(church, channelId, subscription.validFrom, subscription.validUntil)) {
                        is Either.Right -> {
                            newChatSubscriptionsByChannel[result.value.channel] = result.value
                        }
                        is Either.Left -> {
                            errors[channelId] = result.value
                        }
                    }
                }
                // Chats get the server's subscription objects for channels created or changed in
                // this sync, in place of the ones set before the loop.
                chats.forEach { chat ->
                    if (newChatSubscriptionsByChannel.containsKey(chat.notificationsMessagesChannel)) {
                        chat.messagesSubscription = newChatSubscriptionsByChannel[chat.notificationsMessagesChannel]!!
                    }
                    if (newChatSubscriptionsByChannel.containsKey(chat.notificationsMentionsChannel)) {
                        chat.mentionsSubscription = newChatSubscriptionsByChannel[chat.notificationsMentionsChannel]!!
                    }
                    // A chat whose mentions channel was among those unsubscribed loses its cached
                    // mentions subscription.
                    if (remoteChatSubscriptionsByChannelId.containsKey(chat.notificationsMentionsChannel)) {
                        chat.mentionsSubscription = null
                    }
                }
            }
        }
    }

    /**
     * Turns ChatSettings into subscription windows: a positive mutedFor resumes messages at
     * mutedUntil, a negative one ends them one second ago, and zero leaves both bounds null. Each
     * channel is subscribed again only when the new window differs from the chat's cached
     * subscription. A failed call leaves that cached subscription as it was.
     */
    suspend fun updateSubscription(church: Church, chat: Chat, settings: ChatSettings) {
        if (THubManager.user == null) return
        val messagesSubscriptionValidFrom = if (settings.mutedFor > 0) settings.mutedUntil else null
        // One second in the past, so syncSubscriptions' isBefore(now) check sees the messages
        // subscription as already ended.
        val messagesSubscriptionValidUntil = if (settings.mutedFor < 0) ZonedDateTime.now().minusSeconds(1) else null
        val allowMentions = settings.allowMentions
        val messagesSubscription = chat.messagesSubscription
        val mentionsSubscription = chat.mentionsSubscription
        if (messagesSubscription == null || messagesSubscription.validFrom != messagesSubscriptionValidFrom || messagesSubscription.validUntil != messagesSubscriptionValidUntil) {
            when (val result = NotificationsRepository.subscribeToChannel(church, chat.notificationsMessagesChannel, messagesSubscriptionValidFrom, messagesSubscriptionValidUntil)) {
                is Either.Left -> {

                }
                is Either.Right -> {
                    chat.messagesSubscription = result.value
                }
            }
        }
        // Allowed mentions get an open window; otherwise mentions follow the messages window, so
        // they are muted together.
        val mentionsSubscriptionValidFrom = if (allowMentions) null else messagesSubscriptionValidFrom
        val mentionsSubscriptionValidUntil = if (allowMentions) null else messagesSubscriptionValidUntil
        if (mentionsSubscription == null || mentionsSubscription.validFrom != mentionsSubscriptionValidFrom || mentionsSubscription.validUntil != mentionsSubscriptionValidUntil) {
            when (val result = NotificationsRepository.subscribeToChannel(church, chat.notificationsMentionsChannel, mentionsSubscriptionValidFrom, mentionsSubscriptionValidUntil)) {
                is Either.Left -> {

                }
                is Either.Right -> {
                    chat.mentionsSubscription = result.value
                }
            }
        }
    }

    /**
     * Limit on cached titles per chat, and so on inbox lines in a summary.
     */
    private const val MAX_CACHED_NOTIFICATION_TITLES = 10
}
