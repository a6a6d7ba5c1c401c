/*
 * Plays one video whose title, URL and start position arrive as intent extras, and keeps the
 * window immersive while it plays. On first creation it picks a player fragment from the URL:
 * YouTube, then HTML5, and anything else goes to ExoPlayer. It commits that fragment into
 * videoPanel. After re-creation it takes the fragment the fragment manager restored instead of
 * building a new one. The system bars are hidden on create, on resume and whenever focus returns,
 * and they are shown again on pause. The player field is cleared in onStop and looked up again in
 * onResume. Back first passes to the player if it implements OnBackPressedListener, then finishes.
 */
package com.vallenor.library

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.media3.common.util.UnstableApi
import com.vallenor.library.media.ExoPlayerFragment
import com.vallenor.library.media.HTML5VideoFragment
import com.vallenor.library.media.Media
import com.vallenor.library.media.YoutubeFragment
import com.vallenor.library.media.YoutubePlayerSeekToRole
import com.vallenor.library.util.StringUtils

open class VideoPlayerActivity : LibAbstractActivity<LibApplication>() {
    var url: String? = null
    /**
     * Start position read from the VIDEO_SEEK_TO extra, 0f when the extra is absent.
     */
    var seekTo = 0f

    var player: Fragment? = null
    var onBackPressedListener: OnBackPressedListener? = null

    /**
     * true adds FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, and false does the reverse,
     * so this method never leaves both flags set.
     */
    private fun setFullscreen(visible: Boolean) {
        if (visible) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    private fun hideSystemUI() {
        // The LAYOUT flags keep content laid out as if the bars were absent, so the video does not
        // jump when they toggle. IMMERSIVE_STICKY lets a swipe reveal the bars only briefly.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun shouldDisplayHomeUp(): Boolean {
        return true
    }

    private fun showSystemUI() {
        // Keeps the layout flags but drops the hide flags, so the bars come back without the
        // content being laid out again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    @SuppressLint("NewApi", "MissingSuperCall")
    @UnstableApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, true, Window.FEATURE_ACTION_BAR_OVERLAY)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        // Hides the system bars right away through the compat controller, before the view flags
        // from onResume or focus are applied.
        var insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        setContentView(R.layout.activity_video_player)
        title = getIntent().getStringExtra(VIDEO_TITLE)
        url = getIntent().getStringExtra(VIDEO_URL)
        seekTo = getIntent().getFloatExtra(VIDEO_SEEK_TO, 0f)
        // A null bundle means first creation. Otherwise the fragment manager has already restored
        // the fragment in videoPanel, so it is only looked up.
        if (savedInstanceState == null) {
            // A blank or missing URL leaves the panel empty and creates no player.
            if (!StringUtils.isNotBlank(url)) {
                return
            }
            if (Media.isYoutubeVideo(url)) {
                player = YoutubeFragment.newInstance(
                    Media.getYoutubeId(url),
                    seekTo,
                    true,
                    YoutubePlayerSeekToRole.SENDER
                )
            } else if (Media.isHTML5Video(url)) {
                player =
                    HTML5VideoFragment.newInstance(Media.getHTML5PlayerUrl(url)!!, seekTo.toInt(), false)
            } else {
                player = ExoPlayerFragment.newInstance(url, false)
            }
            // A retained fragment keeps the same instance across configuration changes, so
            // playback is not rebuilt on rotation.
            player!!.retainInstance = true
            supportFragmentManager.beginTransaction().replace(R.id.videoPanel, player!!).commit()
        } else {
            player = supportFragmentManager.findFragmentById(R.id.videoPanel)
        }
    }

    override fun onBackPressed() {
        // Lets the player react to back before the activity finishes.
        if (player is OnBackPressedListener) {
            (player as OnBackPressedListener).onBackPressed()
        }
        player = null
        finish()
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Shows the bars again while paused, and hideSystemUI in onResume hides them once more.
        showSystemUI()
    }

    override fun onResume() {
        super.onResume()
        // onStop dropped the reference; the fragment manager still holds the player.
        if (player == null) player = supportFragmentManager.findFragmentById(R.id.videoPanel)
        hideSystemUI()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only landscape and portrait change the flags; any other orientation value leaves them as
        // they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullscreen(false)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The immersive flags can be cleared while focus is elsewhere, such as under a dialog,
            // so they are applied again when focus returns.
            hideSystemUI()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The requested orientation goes back to portrait as the activity is destroyed.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onStop() {
        // Drops the fragment reference; the fragment manager still owns the fragment, and
        // onResume looks it up again.
        player = null
        super.onStop()
    }

    companion object {
        private val TAG = VideoPlayerActivity::class.java.simpleName
        private const val DEBUG = false
        /**
         * Keys of the intent extras read in onCreate; callers use them to pass the title, URL and
         * start position.
         */
        const val VIDEO_TITLE = "com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_TITLE"
        const val VIDEO_URL = "com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_URL"
        const val VIDEO_SEEK_TO = "com.vallenor.library.VideoPlayerActivity.XTRA_VIDEO_SEEK_TO"
    }
}
