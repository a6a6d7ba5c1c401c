package com.vallenor.library.media

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.R

/**
 * Plays the URL of the VIDEO_URL argument with a media3 ExoPlayer in a PlayerView.
 *
 * As a preview (embedded in a detail page) playback waits for the user, and the player's full
 * screen button hands the video to the activity, which opens VideoPlayerActivity. Otherwise
 * playback starts as soon as the media is ready.
 *
 * Subclasses may supply their own layout (it must hold a PlayerView with id player_view) and their
 * own data source factory, for example one that adds request headers.
 */
@UnstableApi
open class ExoPlayerFragment : Fragment() {
    private var videoUrl: String? = null
    private var isPreview = false
    private var playerView: PlayerView? = null
    private var player: ExoPlayer? = null

    // Kept across player releases (onStop) so playback resumes where it was.
    private var playWhenReady = true
    private var playbackPosition = 0L

    protected open fun buildDataSourceFactory(): DataSource.Factory {
        return DefaultDataSource.Factory(requireContext())
    }

    protected open fun getLayoutId(): Int {
        return R.layout.mediaplayer_exoplayer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        videoUrl = args.getString(VIDEO_URL)
        isPreview = args.getBoolean(IS_PREVIEW)
        if (savedInstanceState == null) {
            playWhenReady = !isPreview
        } else {
            playWhenReady = savedInstanceState.getBoolean(STATE_PLAY_WHEN_READY)
            playbackPosition = savedInstanceState.getLong(STATE_POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(getLayoutId(), container, false)
        val playerView = view.findViewById<PlayerView>(R.id.player_view)!!
        if (isPreview) {
            playerView.setFullscreenButtonClickListener { openFullscreen() }
        }
        this.playerView = playerView
        if (DEBUG) Log.d(TAG, "onCreateView() videoUrl: $videoUrl, isPreview: $isPreview")
        return view
    }

    override fun onStart() {
        super.onStart()
        initializePlayer()
    }

    override fun onStop() {
        releasePlayer()
        super.onStop()
    }

    override fun onDestroyView() {
        playerView = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        player?.let {
            playWhenReady = it.playWhenReady
            playbackPosition = it.currentPosition
        }
        outState.putBoolean(STATE_PLAY_WHEN_READY, playWhenReady)
        outState.putLong(STATE_POSITION, playbackPosition)
    }

    private fun initializePlayer() {
        val exoPlayer = ExoPlayer.Builder(requireContext())
            .setMediaSourceFactory(DefaultMediaSourceFactory(buildDataSourceFactory()))
            .build()
        exoPlayer.setMediaItem(MediaItem.fromUri(videoUrl!!), playbackPosition)
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.prepare()
        playerView!!.player = exoPlayer
        player = exoPlayer
    }

    private fun releasePlayer() {
        player?.let {
            playWhenReady = it.playWhenReady
            playbackPosition = it.currentPosition
            it.release()
        }
        player = null
        playerView?.player = null
    }

    private fun openFullscreen() {
        // The embedded player stops here; the full screen player starts from the beginning.
        player?.pause()
        val media = Media()
        media.type = Media.TYPE.MEDIA_TYPE_VIDEO
        media.url = videoUrl
        (requireActivity() as LibAbstractActivity<*>).playVideo(object : Media.MediaProvider {
            override fun getMedia(): Media = media
            override fun getMediaArguments(): Bundle = Bundle()
        })
    }

    companion object {
        private const val DEBUG = false
        private val TAG = ExoPlayerFragment::class.java.simpleName

        // ChatExoPlayerFragment reads the URL back under this literal key.
        private const val VIDEO_URL = "ExoPlayerFragment.VIDEO_URL"
        private const val IS_PREVIEW = "ExoPlayerFragment.IS_PREVIEW"
        private const val STATE_PLAY_WHEN_READY = "ExoPlayerFragment.STATE_PLAY_WHEN_READY"
        private const val STATE_POSITION = "ExoPlayerFragment.STATE_POSITION"

        fun newInstance(url: String?, isPreview: Boolean): ExoPlayerFragment {
            val fragment = ExoPlayerFragment()
            val args = Bundle()
            args.putString(VIDEO_URL, url)
            args.putBoolean(IS_PREVIEW, isPreview)
            fragment.arguments = args
            return fragment
        }
    }
}
