package com.vallenor.library.features.common.chats

import android.os.Bundle
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R

/**
 * The chats screen, opened from the notifications of "groups" chats with the intent registered
 * through ChatsNotificationUtils.registerChat (church extras, plus the message of the push).
 */
class ChatsActivity : LibAbstractActivity<LibApplication>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)
        setTitle(R.string.chats_title)
    }

    override fun shouldDisplayHomeUp(): Boolean {
        return true
    }
}
