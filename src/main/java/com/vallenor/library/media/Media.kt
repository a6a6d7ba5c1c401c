/*
 * Media pairs a URL with a TYPE and picks a preview for it: getPreviewFragment checks YouTube,
 * then HTML5-embeddable streams, then plain video, photo and audio, and returns the matching
 * fragment or null. The companion object sorts URLs by host, file extension or regex and rewrites
 * Vimeo, Facebook and YouTube links into embed player URLs. youtubeId, HTML5PlayerUrl and
 * previewUrl are derived from url each time they are read. thumbUrl instead stores a generated
 * YouTube thumbnail the first time it is read. The compiled patterns are shared companion state,
 * built once.
 */
package com.vallenor.library.media

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.media3.common.util.UnstableApi
import com.vallenor.library.LibAbstractActivity
import java.util.Locale
import java.util.regex.Pattern

class Media {
    var type: TYPE? = null
    /**
     * The getter fills the field lazily for YouTube streaming items; once it is set, later changes
     * to url do not refresh it.
     */
    var thumbUrl: String? = null
        get() {
            if (field == null && this.isYoutubeVideo) {
                field = getYoutubePreviewImage(this.youtubeId)
            }
            return field
        }

    @JvmField
    var url: String? = null
    var title: String? = null

    enum class TYPE {
        MEDIA_TYPE_PHOTO, MEDIA_TYPE_VIDEO, MEDIA_TYPE_STREAMING_VIDEO, MEDIA_TYPE_AUDIO
    }

    val HTML5PlayerUrl: String?
        get() = getHTML5PlayerUrl(this.url)
    /**
     * Photos preview themselves; every other type uses thumbUrl, which stays null for non-YouTube
     * items unless it is assigned.
     */
    val previewUrl: String?
        get() = if (this.isPhoto) url else thumbUrl

    /**
     * Order matters: isHTML5Video is also true for YouTube URLs, so YouTube must be tested first
     * or it would go to HTML5VideoFragment. A streaming item that is neither YouTube nor HTML5
     * fails every test, since isVideo covers only MEDIA_TYPE_VIDEO, and yields null. Audio is
     * shown as its preview image.
     */
    @UnstableApi
    fun getPreviewFragment(activity: LibAbstractActivity<*>?): Fragment? {
        val player: Fragment?

        if (this.isYoutubeVideo) {
            player = YoutubePreviewFragment.newInstance(youtubeId, this.url, title)
        } else if (this.isHTML5Video) {
            player = HTML5VideoFragment.newInstance(this.url!!, true)
        } else if (this.isVideo) {
            player = ExoPlayerFragment.newInstance(this.url, true)
        } else if (this.isPhoto) {
            player = ImageFragment.newInstance(this.url, false)
        } else if (this.isAudio) {
            player = ImageFragment.newInstance(this.previewUrl, false)
        } else {
            player = null
        }

        Log.d(TAG, "getPreviewFragment() url: " + this.url + ", player.class: " + player?.javaClass?.simpleName)
        return player
    }

    /**
     * getYoutubeId dereferences url with !!, so reading this while url is null throws.
     */
    val youtubeId: String
        get() = getYoutubeId(url)

    private val isStreamingVideo: Boolean
        get() = type == TYPE.MEDIA_TYPE_STREAMING_VIDEO

    /**
     * Requires the streaming type, so a YouTube link stored as MEDIA_TYPE_VIDEO is played by
     * ExoPlayerFragment instead.
     */
    val isYoutubeVideo: Boolean
        get() = this.isStreamingVideo && isYoutubeVideo(url)

    val isHTML5Video: Boolean
        get() = this.isStreamingVideo && isHTML5Video(url)

    val isVideo: Boolean
        get() = type == TYPE.MEDIA_TYPE_VIDEO

    private val isPhoto: Boolean
        get() = type == TYPE.MEDIA_TYPE_PHOTO

    private val isAudio: Boolean
        get() = type == TYPE.MEDIA_TYPE_AUDIO

    /**
     * Only url is written under the key, and the same bundle is returned so calls can be chained.
     */
    fun addMediaParameters(bundle: Bundle): Bundle {
        bundle.putString("com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_URL", url)
        return bundle
    }

    interface MediaProvider {
        fun getMedia(): Media?
        fun getMediaArguments(): Bundle?
    }

    companion object {
        private val TAG = Media::class.java.simpleName
        private const val DEBUG = true

        private const val YOUTU_BE_URL = "https://youtu.be/"
        private const val FACEBOOK_EMBBED_PREFIX = "https://www.facebook.com/plugins/video.php?href="

        private const val YOUTUBE_ID_PATTERN = "(?:.*?)(?:^|\\/|v=)([a-z0-9_-]{11,})(?:.*)?"
        private const val VIMEO_PATTERN = "https://(.*\\.)?vimeo\\.com/(\\d+)"
        private const val FACEBOOK_VIDEO_PATTERN =
            "^(?:(?:https?:)?//)?(?:www\\.)?facebook\\.com\\/[a-zA-Z0-9\\.]+/videos/(?:[a-zA-Z0-9\\.]+\\/)?([0-9]+)"
        private const val FACEBOOK_LIVE_PATTERN = "^https://www\\.facebook\\.com/.*?/live"
        private val imageExtensions: Set<String> =
            HashSet(mutableListOf(".jpg", ".jpeg", ".png", ".gif", ".svg"))

        private const val YOUTUBE_LIVE_SUFFIX = "/live"
        private const val YOUTUBE_LIVE_SUFFIX_LENGTH = 5


        private val COMPILED_YOUTUBE_ID_PATTERN =
            Pattern.compile(YOUTUBE_ID_PATTERN, Pattern.CASE_INSENSITIVE)
        private val compiledVimeoPattern = Pattern.compile(VIMEO_PATTERN, Pattern.CASE_INSENSITIVE)
        private val COMPILED_FACEBOOK_VIDEO_PATTERN =
            Pattern.compile(FACEBOOK_VIDEO_PATTERN, Pattern.CASE_INSENSITIVE)
        private val COMPILED_FACEBOOK_LIVE_PATTERN =
            Pattern.compile(FACEBOOK_LIVE_PATTERN, Pattern.CASE_INSENSITIVE)

        /**
         * Takes the text from the last dot, including the dot, and lowercases it: "photo.JPG"
         * gives ".jpg", which is true. "a.png?x=1" gives ".png?x=1", which is false. No dot, or a
         * dot only at index 0, returns false.
         */
        fun isImage(url: String): Boolean {
            val i = url.lastIndexOf(".")
            if (i > 0) {
                val extension = url.substring(i)
                return imageExtensions.contains(extension.lowercase(Locale.getDefault()))
            }
            return false
        }

        /**
         * host and path are dereferenced with !!, so a URI lacking either throws. isYoutubeVideo
         * catches this. A channel is a "/channel" or "/c/" path, or "channel=" in the query.
         */
        fun isYoutubeChannelUrl(uri: Uri): Boolean {
            return (uri.host!!.endsWith("youtube.com") || uri.host!!.endsWith("youtu.be"))
                    && (uri.path!!.startsWith("/channel")
                    || uri.path!!.startsWith("/c/")
                    || uri.query?.contains("channel=") == true)
        }

        /**
         * Any exception, such as a missing host, leaves the result false.
         */
        @JvmStatic
        fun isYoutubeVideo(videoUrl: String?): Boolean {
            var isVideo = false
            try {
                val uri = Uri.parse(videoUrl)
                if (uri.host!!.endsWith("youtube.com") || uri.host!!
                        .endsWith("youtu.be")
                ) {
                    isVideo = !isYoutubeChannelUrl(uri)
                }
            } catch (ignore: Exception) {
            }
            return isVideo
        }

        /**
         * Plain substring test, so any URL containing "vimeo" passes even when getVimeoPlayerUrl's
         * pattern finds no id. That URL is then returned unchanged.
         */
        fun isVimeoVideo(url: String?): Boolean {
            return url != null && !url.isBlank() && url.contains("vimeo")
        }

        fun isFacebookVideo(url: String?): Boolean {
            if (url.isNullOrBlank()) return false

            // find() rather than matches(), so extra path or query text after the numeric id still
            // counts as a Facebook video.
            val matcher = COMPILED_FACEBOOK_VIDEO_PATTERN.matcher(url)

            return matcher.find()
        }

        @JvmStatic
        fun isHTML5Video(url: String?): Boolean {
            return (isVimeoVideo(url)
                    || isYoutubeVideo(url)
                    || isFacebookVideo(url))
        }

        private fun getYouTubeVideoHTML5PlayerUrl(url: String?): String {
            val youtubeVideoId = getYoutubeId(url)
            return "https://www.youtube.com/embed/$youtubeVideoId"
        }

        /**
         * return the valid html5 embed player for the SUPPORTED video services
         * @param url - the original video url
         * @return the HTML5 embed player url
         */
        @JvmStatic
        fun getHTML5PlayerUrl(url: String?): String? {
            Log.d(TAG, "getHTML5PlayerUrl() url: $url")

            // Checked in the order Vimeo, Facebook, YouTube; an unrecognised URL is passed through
            // unchanged.
            return if (isVimeoVideo(url)) {
                getVimeoPlayerUrl(url)
            } else if (isFacebookVideo(url)) {
                getFacebookPlayerUrl(url)
            } else if (isYoutubeVideo(url)) {
                getYouTubeVideoHTML5PlayerUrl(url)
            } else {
                url
            }
        }

        private fun getVimeoPlayerUrl(url: String?): String? {
            val matcher = compiledVimeoPattern.matcher(url)

            var vimeoUrl = url
            val found = matcher.find()
            if (found) {
                val vimeoVideoId = matcher.group(2)
                vimeoUrl = "https://player.vimeo.com/video/" + vimeoVideoId
            }

            // groups can only be read after a successful match
            if (DEBUG && found) {
                val count = matcher.groupCount()
                for (i in 0 until count) {
                    Log.d(TAG, "getVimeoPlayerUrl() matcher group: $i, content: ${matcher.group(i)}")
                }
            }

            Log.d(TAG, "getVimeoPlayerUrl() url: $url, vimeoUrl: $vimeoUrl")
            return vimeoUrl
        }

        /**
         * A matched video URL is appended as-is, without URL-encoding, after the plugin prefix.
         * Existing plugin URLs and live links are returned unchanged, and anything else returns
         * null. url is dereferenced with !! only on the non-video branch.
         */
        fun getFacebookPlayerUrl(url: String?): String? {
            var fbUrl: String? = null

            val facebookVideoMatcher = COMPILED_FACEBOOK_VIDEO_PATTERN.matcher(url)
            val isVideo = facebookVideoMatcher.find()
            val isLive = COMPILED_FACEBOOK_LIVE_PATTERN.matcher(url).find()

            if (isVideo) {
                fbUrl = "$FACEBOOK_EMBBED_PREFIX$url"
            } else {
                // Check if it's already a player url OR is a live link
                if (url!!.startsWith(FACEBOOK_EMBBED_PREFIX) || isLive) {
                    fbUrl = url
                }
            }

            // matches() needs the whole string to fit the pattern, unlike the earlier find(), so
            // groups are logged only for URLs that end at the id.
            if (DEBUG && facebookVideoMatcher.matches()) {
                val count = facebookVideoMatcher.groupCount()
                for (i in 0 until count) {
                    Log.d(TAG, "getFacebookPlayerUrl() matcher group: $i, content: ${facebookVideoMatcher.group(i)}")
                }
            }

            Log.d(TAG, "getFacebookPlayerUrl() url: $url, fbUrl: $fbUrl")
            return fbUrl
        }


        @JvmStatic
        fun getYoutubeId(url: String?): String {
            var youtubeVideoId: String?

            if (url!!.startsWith(YOUTU_BE_URL)) {
                youtubeVideoId = url.substring(YOUTU_BE_URL.length)

            } else {

                val youTubeMatcher = COMPILED_YOUTUBE_ID_PATTERN.matcher(url)

                if (!youTubeMatcher.find()) {
                    // An unmatched URL gives an empty id rather than null, so callers still
                    // receive a String.
                    youtubeVideoId = ""
                } else {
                    youtubeVideoId = youTubeMatcher.group(1)

                    if (youtubeVideoId!!.endsWith(YOUTUBE_LIVE_SUFFIX)) {
                        youtubeVideoId = youtubeVideoId.substring(
                            youtubeVideoId.length - YOUTUBE_LIVE_SUFFIX_LENGTH,
                            YOUTUBE_LIVE_SUFFIX_LENGTH
                        )
                    }
                }
            }

            Log.d(TAG, "getYoutubeId() url: $url, youtubeVideoId: $youtubeVideoId")
            return youtubeVideoId
        }

        @JvmStatic
        fun getYoutubePreviewImage(youtubeId: String): String {
            return "https://img.youtube.com/vi/$youtubeId/0.jpg"
        }

    }
}
