package com.vallenor.library.features.common.chats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.groupchats.ChatsListFragment
import com.vallenor.library.features.groupchats.GroupChatRoomFragment
import com.vallenor.library.model.Chat
import com.vallenor.library.model.Church
import java.time.ZonedDateTime

/**
 * The chats screen, opened from the notifications of "groups" chats with the intent registered
 * through ChatsNotificationUtils.registerChat (church extras, plus the message of the push).
 * With a chat in its extras it opens that chat's room (at the notified message), else the chat
 * list.
 */
class ChatsActivity : LibAbstractActivity<LibApplication>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)
        setTitle(R.string.chats_title)
    }

    override fun setChurchUI() {
        super.setChurchUI()
        if (church == null || supportFragmentManager.findFragmentById(R.id.chats_container) != null) {
            return
        }
        val chatId = intent.getStringExtra(LibApplication.XTRA_ENTRY_ID)
        if (chatId == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.chats_container, ChatsListFragment())
                .commitNow()
        } else {
            val at = intent.getSerializableExtra(ChatsNotificationUtils.XTRA_CHAT_MESSAGE_CREATED_AT) as ZonedDateTime?
            supportFragmentManager.beginTransaction()
                .replace(R.id.chats_container, GroupChatRoomFragment.newInstance(chatId, at))
                .commitNow()
        }
    }

    /** Opens the chat's room over the chat list. */
    fun showChat(chatId: String, messageCreatedAt: ZonedDateTime?) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.chats_container, GroupChatRoomFragment.newInstance(chatId, messageCreatedAt))
            .addToBackStack(null)
            .commit()
    }

    override fun shouldDisplayHomeUp(): Boolean {
        return true
    }

    companion object {
        /** The intent that opens the church's chat list. */
        @JvmStatic
        fun chatsIntent(context: Context, church: Church): Intent =
            Intent(context, ChatsActivity::class.java).putExtra(LibApplication.XTRA_CHURCH_ID, church.id)

        /** The intent that opens the chat's room: its church and the chat as the entry. */
        @JvmStatic
        fun chatIntent(context: Context, chat: Chat): Intent =
            Intent(context, ChatsActivity::class.java)
                .putExtra(LibApplication.XTRA_CHURCH_ID, chat.church.id)
                .putExtras(chat.getArguments())
    }
}
