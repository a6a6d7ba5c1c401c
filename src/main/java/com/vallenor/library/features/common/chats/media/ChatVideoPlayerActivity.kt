package com.vallenor.library.features.common.chats.media

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.model.ChatMessage

/**
 * A chat message's video over the whole screen: ChatExoPlayerFragment, which plays it with the
 * user's Authorization header, with its close and download buttons and the message's reactions.
 */
@UnstableApi
class ChatVideoPlayerActivity : LibAbstractActivity<LibApplication>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_video_player)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.chat_video_container, ChatExoPlayerFragment.newInstance(intent.extras ?: Bundle()))
                .commit()
        }
    }

    companion object {
        private const val XTRA_MESSAGE_REACTIONS = "ChatVideoPlayerActivity.XTRA_MESSAGE_REACTIONS"
        private const val XTRA_VIDEO_URL = "ExoPlayerFragment.VIDEO_URL"

        /** Opens the message's first media, a video. */
        fun showVideo(activity: Activity, message: ChatMessage) {
            val intent = Intent(activity, ChatVideoPlayerActivity::class.java)
            putMessageExtra(intent, message)
            intent.putExtra(XTRA_VIDEO_URL, message.media?.first()?.url)
            activity.startActivity(intent)
        }

        /** Keeps the message's reactions ("emoji count") in the intent, for showMessageEmojis. */
        fun putMessageExtra(intent: Intent, message: ChatMessage) {
            intent.putStringArrayListExtra(XTRA_MESSAGE_REACTIONS, ArrayList(message.reactions.map { "${it.emoji} ${it.count}" }))
        }

        /** Shows the reactions kept by putMessageExtra in the container, one label each. */
        fun showMessageEmojis(activity: Activity, container: LinearLayout, extras: Bundle) {
            container.removeAllViews()
            extras.getStringArrayList(XTRA_MESSAGE_REACTIONS)?.forEach { reaction ->
                container.addView(TextView(activity).apply {
                    text = reaction
                    setTextColor(Color.WHITE)
                    setPadding(12, 0, 12, 0)
                })
            }
        }
    }
}
