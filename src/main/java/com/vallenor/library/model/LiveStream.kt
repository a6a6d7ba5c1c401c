package com.vallenor.library.model

import android.os.Bundle
import com.vallenor.library.VideoPlayerActivity
import com.vallenor.library.media.Media

/**
 * A live stream of the church (its live streams feed): where it plays, and the feed that tells
 * its current broadcast when it has one (LiveStreamRepository then sets title and url from it),
 * and the web page of its chat when it has one. It plays as a video plays.
 */
class LiveStream(val id: String, var title: String, var url: String, val feedURL: String?, val chatURL: String? = null) : Media.MediaProvider {

    override fun getMedia(): Media {
        val media = Media()
        media.url = url
        media.type = if (Media.isHTML5Video(url)) Media.TYPE.MEDIA_TYPE_STREAMING_VIDEO else Media.TYPE.MEDIA_TYPE_VIDEO
        media.title = title
        return media
    }

    override fun getMediaArguments(): Bundle {
        val args = Bundle()
        args.putString(VideoPlayerActivity.VIDEO_TITLE, title)
        return args
    }
}
