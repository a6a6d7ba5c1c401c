/*
 * Shows a YouTube video's thumbnail and, on a tap, asks the hosting activity to play the video.
 * newInstance stores the id, URL and title in the arguments; onCreateView reads them back, loads
 * the thumbnail with Glide and sets up the tap, which wraps the URL and title in a streaming-video
 * Media.
 */
package com.vallenor.library.media

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.R
import com.vallenor.library.VideoPlayerActivity

/**
 * The preview of a YouTube video: its YouTube thumbnail with a play button. A tap anywhere hands
 * the video (URL and title) to the activity, which plays it in VideoPlayerActivity.
 */
class YoutubePreviewFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = requireArguments()
        // Throws when the id is missing, so the fragment must be created through newInstance; url
        // and title may be null.
        val youtubeId = args.getString(YOUTUBE_ID)!!
        val url = args.getString(VIDEO_URL)
        val title = args.getString(VIDEO_TITLE)
        if (DEBUG) Log.d(TAG, "onCreateView() youtubeId: $youtubeId, url: $url, title: $title")

        val view = inflater.inflate(R.layout.mediaplayer_youtube_preview, container, false)
        val image = view.findViewById<ImageView>(R.id.youtube_preview_image)!!
        // Glide bound to the fragment stops the load when the fragment is destroyed.
        Glide.with(this).load(Media.getYoutubePreviewImage(youtubeId)).into(image)
        // The whole view is the tap target, so the title is what accessibility services read for
        // it.
        view.contentDescription = title

        view.setOnClickListener {
            val media = Media()
            media.type = Media.TYPE.MEDIA_TYPE_STREAMING_VIDEO
            media.url = url
            media.title = title
            (requireActivity() as LibAbstractActivity<*>).playVideo(object : Media.MediaProvider {
                override fun getMedia(): Media = media
                // The title also goes into the extras under VideoPlayerActivity.VIDEO_TITLE.
                override fun getMediaArguments(): Bundle {
                    val extras = Bundle()
                    extras.putString(VideoPlayerActivity.VIDEO_TITLE, title)
                    return extras
                }
            })
        }
        return view
    }

    companion object {
        private const val DEBUG = false
        private val TAG = YoutubePreviewFragment::class.java.simpleName

        /**
         * newInstance writes and onCreateView reads these keys, so both must use the same
         * constants.
         */
        private const val YOUTUBE_ID = "YoutubePreviewFragment.YOUTUBE_ID"
        private const val VIDEO_URL = "YoutubePreviewFragment.VIDEO_URL"
        private const val VIDEO_TITLE = "YoutubePreviewFragment.VIDEO_TITLE"

        fun newInstance(youtubeId: String, url: String?, title: String?): YoutubePreviewFragment {
            val fragment = YoutubePreviewFragment()
            val args = Bundle()
            args.putString(YOUTUBE_ID, youtubeId)
            args.putString(VIDEO_URL, url)
            args.putString(VIDEO_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }
}
