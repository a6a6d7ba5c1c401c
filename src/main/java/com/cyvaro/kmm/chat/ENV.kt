package com.cyvaro.kmm.chat

import com.vallenor.library.LibApplication
import com.vallenor.library.R

/** The server environments of the chat moderation API. */
enum class ENV(private val path: String) {
    PRODUCTION("apps/chat/");

    /** The API's base: the app's own server (R.string.config_server_url) plus the environment's path. */
    val endpointUrl: String
        get() = LibApplication.getInstance().getString(R.string.config_server_url).removeSuffix("/") + "/" + path
}
