package com.vallenor.library.media

import java.io.Serializable

/**
 * Which side of the seek position hand-off a YoutubeFragment plays: the SENDER writes the
 * position where it stopped into VideoPlayerViewModel, the RECEIVER starts from a stored one.
 */
enum class YoutubePlayerSeekToRole : Serializable {
    SENDER, RECEIVER
}
