/*
 * Shows a YouTube iframe player inside a fragment, configured from the arguments that newInstance
 * stores. onCreateView reads the URL, start second, layout flag and seek role, then initializes
 * the player by hand so the video loads at the chosen second once the player is ready. A
 * VideoPlayerViewModel keyed to the application instance carries a position between fragment
 * instances. A SENDER writes the tracker's current second on back press, and a RECEIVER adopts any
 * positive stored value before loading. When the top activity is ChurchActivity, the fullscreen
 * button starts VideoPlayerActivity at the current second instead of expanding in place.
 */
package com.vallenor.library.media

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.vallenor.library.ChurchActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.OnBackPressedListener
import com.vallenor.library.R
import com.vallenor.library.VideoPlayerActivity
import com.vallenor.library.viewmodel.VideoPlayerViewModel
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YoutubeFragment : Fragment(), OnBackPressedListener {
    private var videoUrl: String? = null
    private var videoId: String? = null
    private lateinit var youTubePlayerView: YouTubePlayerView
    private lateinit var youTubePlayer: YouTubePlayer
    private lateinit var tracker: YouTubePlayerTracker
    private var fullscreen: Boolean = false
    /**
     * Chooses between the fullscreen and normal layouts in onCreateView.
     */
    private var isFullscreen: Boolean = false
    private var autoplay: Boolean = true
    /**
     * Start position in seconds passed to loadVideo; a RECEIVER may replace it with the shared
     * model's value.
     */
    private var seekTo: Float = 0f
    /**
     * SENDER reports its position on back press, RECEIVER picks up a stored position when its view
     * is created.
     */
    private var role: YoutubePlayerSeekToRole = YoutubePlayerSeekToRole.RECEIVER
    private var _model: VideoPlayerViewModel? = null

    // Class name of the top activity of the running task, or null if unknown
    private fun getCurrentActivity(context: Context): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val taskList = activityManager?.getRunningTasks(1)
        // Returns null when the service is unavailable or no task is reported.
        return if (!taskList.isNullOrEmpty()) {
            taskList[0].topActivity?.className
        } else {
            null
        }
    }

    /**
     * Throws if called before onCreateView has assigned the model.
     */
    fun getModel(): VideoPlayerViewModel = _model!!

    override fun onBackPressed() {
        // Non-senders store 0, which a RECEIVER ignores because it only adopts values above zero.
        val currentSecond = if (role == YoutubePlayerSeekToRole.SENDER) tracker.currentSecond else 0f
        if (DEBUG) Log.d(TAG, "onBackPressed() currentSecond: " + currentSecond)

        getModel().updateYoutubeSeekTo(currentSecond)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        videoUrl = arguments?.getString(VIDEO_URL)
        videoId = Media.getYoutubeId(videoUrl)
        // getFloat yields 0f when the key is absent, so playback then starts from the beginning.
        seekTo = arguments?.getFloat(VIDEO_SEEK_TO) ?: 0f
        isFullscreen = arguments?.getBoolean(VIDEO_IS_FULLSCREEN) ?: false
        // Requires arguments built by newInstance; a missing bundle or role makes this cast throw.
        role = arguments?.getSerializable(VIDEO_SEEK_TO_ROLE) as YoutubePlayerSeekToRole

        if (DEBUG) Log.d(
            TAG,
            "onCreateView() videoUrl: $videoUrl, videoId: $videoId, isFullscreen: $isFullscreen, autoplay: $autoplay, role: ${role.name}"
        )

        // Using the application as the owner lets every fragment instance, in any activity, share
        // one VideoPlayerViewModel.
        _model = LibApplication.getInstance().run {
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(this))[VideoPlayerViewModel::class.java]
        }

        val layout =
            if (isFullscreen) {
                R.layout.mediaplayer_youtube_fullscreen
            } else {
                R.layout.mediaplayer_youtube
            }
        val view = inflater.inflate(layout, container, false)

        tracker = YouTubePlayerTracker()
        youTubePlayerView = view.findViewById(R.id.youtube_player_view)!!
        // The tracker listens to player events so currentSecond reflects the playing position when
        // read later.
        youTubePlayerView.addYouTubePlayerListener(tracker)

        val builder = IFramePlayerOptions.Builder()
            .controls(1)

        val currentActivity = getCurrentActivity(requireContext())
        // The fullscreen button is enabled only when ChurchActivity is on top, the case where
        // onEnterFullscreen hands off to VideoPlayerActivity.
        if (currentActivity == ChurchActivity::class.java.name) {
            builder.fullscreen(1)
        }

        val iframePlayerOptions = builder.build()

        // Manual initialize with custom iframe options below needs automatic initialization turned
        // off.
        youTubePlayerView.enableAutomaticInitialization = false

        youTubePlayerView.addFullscreenListener(object : FullscreenListener {
            override fun onEnterFullscreen(
                fullscreenView: View,
                exitFullscreen: () -> Unit
            ) {
                val currentActivity = getCurrentActivity(requireContext())
                if (DEBUG) Log.d(
                    TAG,
                    "onEnterFullscreen() currentActivity: $currentActivity, fullscreen: $fullscreen"
                )
                // The top activity is checked again at tap time rather than reusing the value from
                // view creation.
                when (currentActivity) {
                    VideoPlayerActivity::class.java.name -> {
                        // do nothing, already fullscreen
                    }
                    ChurchActivity::class.java.name -> {
                        // The last second reported to the tracker becomes the start position in
                        // the new activity.
                        val currentSeconds = tracker.currentSecond
                        if (DEBUG) Log.d(
                            TAG,
                            "onEnterFullscreen() currentSeconds: $currentSeconds"
                        )

                        val intent = Intent(
                            activity,
                            VideoPlayerActivity::class.java
                        )
                        // Nothing is launched when no id could be parsed; the full URL, not the
                        // id, is what gets passed on.
                        if (videoId != null) {
                            intent.putExtra(
                                "com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_URL",
                                videoUrl
                            )
                            intent.putExtra(
                                "com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_TITLE",
                                ""
                            )
                            intent.putExtra(
                                "com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_SEEK_TO",
                                currentSeconds
                            )
                            requireActivity().startActivity(intent)
                        }
                    }
                    else -> {
                        if (DEBUG) Log.d(TAG, "onEnterFullscreen() other activity")
                    }
                }
            }

            override fun onExitFullscreen() {
                fullscreen = false
                if (DEBUG) Log.d(TAG, "onExitFullscreen()")
            }
        })

        if (DEBUG) Log.d(
            TAG,
            "onCreateView() role: ${role}, seekTo: $seekTo"
        )
        // Example: a RECEIVER created with seekTo 0 while the model holds 42.5 loads at 42.5. If
        // the model holds 0 or null, the argument value stays.
        if (role == YoutubePlayerSeekToRole.RECEIVER) {
            getModel().youtubeSeekTo.value?.let { youtubeSeekTo ->
                if (youtubeSeekTo > 0) {
                    seekTo = youtubeSeekTo
                }
            }
        }
        if (DEBUG) Log.d(
            TAG,
            "onCreateView() role: ${role}, seekTo: $seekTo"
        )

        // Registering the view as a lifecycle observer ties the player to the fragment's lifecycle
        // events.
        lifecycle.addObserver(youTubePlayerView)

        youTubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                if (DEBUG) Log.d(TAG, "onReady() videoId: $videoId, seekTo: $seekTo")
                this@YoutubeFragment.youTubePlayer = youTubePlayer
                // The view is a listener target, so onReady runs asynchronously after
                // initialization; videoId must be non-null by then or this throws.
                youTubePlayer.loadVideo(videoId!!, seekTo)
            }
        }, iframePlayerOptions)

        return view
    }

    companion object {
        private const val DEBUG = true
        private val TAG = YoutubeFragment::class.java.simpleName

        /**
         * Argument keys written in newInstance and read back in onCreateView; both sides must use
         * the same constant.
         */
        const val VIDEO_URL: String =
            "com.vallenor.library.media.YoutubeFragment1.XTRA_VIDEO_URL"

        const val VIDEO_SEEK_TO: String =
            "com.vallenor.library.media.YoutubeFragment1.XTRA_VIDEO_SEEK_TO"

        const val VIDEO_IS_FULLSCREEN: String =
            "com.vallenor.library.media.YoutubeFragment1.XTRA_VIDEO_IS_FULLSCREEN"

        const val VIDEO_SEEK_TO_ROLE: String =
            "com.vallenor.library.media.YoutubeFragment1.XTRA_VIDEO_SEEK_TO_ROLE"

        /**
         * Every argument onCreateView reads is stored here, so instances should be created through
         * this method. The role defaults to RECEIVER.
         */
        fun newInstance(videoUrl: String, seekTo: Float, isFullscreen: Boolean, role: YoutubePlayerSeekToRole = YoutubePlayerSeekToRole.RECEIVER): YoutubeFragment {
            if (DEBUG) Log.d(TAG, "newInstance() videoUrl: $videoUrl, seekTo: $seekTo, isFullscreen: $isFullscreen, role: ${role.name}")
                val fragment = YoutubeFragment()
                val args = Bundle()
                args.putString(VIDEO_URL, videoUrl)
                args.putFloat(VIDEO_SEEK_TO, seekTo)
                args.putBoolean(VIDEO_IS_FULLSCREEN, isFullscreen)
                // The enum is stored as Serializable and cast back to YoutubePlayerSeekToRole in
                // onCreateView.
                args.putSerializable(VIDEO_SEEK_TO_ROLE, role)
                fragment.arguments = args

                return fragment
        }
    }
}
