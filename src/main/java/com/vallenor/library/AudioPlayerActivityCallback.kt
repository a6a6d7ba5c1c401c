/*
 * Attaches a mini media player bar to each resumed ChurchActivity whose layout contains one, and
 * keeps that bar in step with playback through MediaPlayerHelper's listener callbacks.
 * onActivityResumed finds the bar and waits for the church LiveData before it styles the bar and
 * wires its clicks, then resets the icon flags and connects to the service. updateMetadata fills
 * the title, subtitle and artwork, and updatePlaybackState shows or hides the bar and swaps the
 * play/pause animation. The views, the current activity and the last metadata live in fields that
 * all of these callbacks share. Because of that, metadata that arrives before a bar exists is kept
 * and shown on a later metadata update.
 */
package com.vallenor.library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.vallenor.library.repository.ChurchRepository
import com.vallenor.library.util.ShowHideUtil
import com.vallenor.library.util.ThemeHelper

class AudioPlayerActivityCallback(private val libApplication: LibApplication) : Application.ActivityLifecycleCallbacks, View.OnClickListener, MediaPlayerHelper.MediaPlayerListener {
    companion object {
        private val TAG : String = AudioPlayerActivityCallback::class.java.simpleName
        private const val DEBUG = false

    }

    /**
     * Compared against the resumed activity in onActivityResumed so that one activity is not wired
     * up twice; it is also handed to MediaPlayerHelper once a church arrives.
     */
    private var currentActivity: ChurchActivity? = null
    private var mediaplayerBar: View? = null
    private var mediaExtras: Bundle? = null
    private var playPauseButton: ImageButton? = null
    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null

    /**
     * These two flags make each play/pause animation start only once per state change; they are
     * cleared on every church emission so the next playback state redraws the icon on the new
     * button.
     */
    private var playIconSet = false
    private var pauseIconSet = false

    /**
     * The last values from updateMetadata, kept so they can be shown again even when a later
     * metadata update comes in as null.
     */
    private var imageUrl : String? = null
    private var title : String? = null
    private var subtitle : String? = null

    private val mediaPlayerHelper = MediaPlayerHelper(libApplication, this)
    private val showHideUtil = ShowHideUtil()

    /**
     * Created lazily from the application context and reused across activities; the !! throws if
     * the drawable cannot be created.
     */
    private val playToPause: AnimatedVectorDrawableCompat by lazy {
        AnimatedVectorDrawableCompat.create(libApplication, R.drawable.avd_play_to_pause_24dp)!!
    }

    private val pauseToPlay: AnimatedVectorDrawableCompat by lazy {
        AnimatedVectorDrawableCompat.create(libApplication, R.drawable.avd_pause_to_play_24dp)!!
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Runs for every created activity, whether or not it is a ChurchActivity.
        mediaPlayerHelper.connectToService()
    }

    override fun onActivityPaused(activity: Activity) {
        // unused
    }

    override fun onActivityStarted(activity: Activity) {
        // unused
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // unused
    }

    override fun onActivityStopped(activity: Activity) {
        // unused
    }

    override fun onActivityDestroyed(activity: Activity) {
        // unused
    }

    override fun onActivityResumed(activity: Activity) {

        // Other activity types are ignored, and currentActivity keeps pointing at the previous
        // ChurchActivity.
        val churchActivity = activity as? ChurchActivity ?: return

        // mediaplayerBar is assigned only inside the observer once a church is non-null, so a
        // resume that comes before the church has loaded runs the setup again.
        if (churchActivity == currentActivity && mediaplayerBar != null) {

            // already initialized

            return
        }

        // Assigned before the bar lookup, so an activity without a bar still becomes current.
        currentActivity = churchActivity

        val mediaplayerBar = activity.findViewById<View>(R.id.mediaplayer_bar)

        if (mediaplayerBar == null) {
            return
        }

        // The observer is tied to the activity's lifecycle and may fire more than once; each
        // non-null church repeats the full view setup.
        ChurchRepository.getChurchViewModel().getChurch().observe(activity as LifecycleOwner) {
            church ->

            if (church != null) {

                mediaPlayerHelper.currentActivity = currentActivity

                this.mediaplayerBar = mediaplayerBar
                // The bar starts hidden; updatePlaybackState makes it visible once media is
                // loaded.
                mediaplayerBar.visibility = View.GONE

                val mediaplayerContainer = mediaplayerBar.findViewById<View>(R.id.mediaplayer_container)!!

                showHideUtil.setView(mediaplayerBar, mediaplayerContainer)

                imageView = mediaplayerContainer.findViewById(R.id.image)
                titleView = mediaplayerContainer.findViewById(R.id.title)
                subtitleView = mediaplayerContainer.findViewById(R.id.subtitle)

                playPauseButton = mediaplayerContainer.findViewById(R.id.play_button)
                val stopButton = mediaplayerContainer.findViewById<ImageButton>(R.id.stop_button)!!

                playPauseButton!!.setOnClickListener(this)
                stopButton.setOnClickListener(this)
                mediaplayerBar.setOnClickListener(this)

                val navBarColor = church.navBarColor

                mediaplayerBar.setBackgroundColor(navBarColor)

                // A local snapshot of the field, which the theme calls below use.
                val currentActivity = currentActivity!!

                currentActivity.themeHelper.setComplementaryTextColor(navBarColor, titleView, subtitleView)

                currentActivity.themeHelper.setComplementaryNavBarButtonTheme(stopButton, playPauseButton)
            }

            // Runs even for a null church, so the icon is redrawn on the next playback state.
            playIconSet = false
            pauseIconSet = false

            mediaPlayerHelper.connectToService()
        }
    }

    override fun onClick(view: View) {

        val viewId = view.id

        if (viewId == R.id.play_button) {

            // When play() returns false, the button acts as pause instead.
            if (!mediaPlayerHelper.play()) {
                mediaPlayerHelper.pause()
            }

        } else if (viewId == R.id.stop_button) {

            mediaPlayerHelper.stop()

        } else if (viewId == R.id.mediaplayer_bar) {

            val intent = Intent(currentActivity, PodCastAudioPlayerActivity::class.java)

            // Requires that a playback state with extras has already arrived; the same bundle is
            // also passed as the startActivity options.
            intent.putExtras(mediaExtras!!)

            currentActivity!!.startActivity(intent, mediaExtras)
        }
    }

    override fun onConnect() {
    }

    /**
     * A null argument keeps the previous title, subtitle and image URL, but the views are still
     * refreshed with them.
     */
    override fun updateMetadata(mediaMetadataCompat: MediaMetadataCompat?) {

        if (mediaMetadataCompat != null) {

            title = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)

            subtitle = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)

            imageUrl = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
        }

        // Views are touched only while a bar exists, media is loaded and the activity is neither
        // destroyed nor finishing, which also keeps Glide away from a dead activity.
        if (mediaplayerBar != null && mediaPlayerHelper.isMediaLoaded && currentActivity?.isDestroyed == false && currentActivity?.isFinishing == false) {

            // Slides in only from a hidden state, so repeated updates do not restart the
            // animation.
            if (mediaplayerBar!!.visibility != View.VISIBLE) {

                showHideUtil.show()
            }

            titleView!!.text = title

            subtitleView!!.text = subtitle

            if (imageUrl != null) {

                imageView!!.visibility = View.VISIBLE

                // Shows a placeholder while loading, applies a center crop and then rounded
                // corners, and cross-fades to the loaded image.
                Glide.with(currentActivity!!).load(imageUrl)
                        .placeholder(R.drawable.image_small_rounder_placeholder)
                        .transform(ThemeHelper.getCenterCropTransformation(), ThemeHelper.getSmallRoundedCornersTransformation())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView!!)

            } else {
                imageView!!.visibility = View.GONE
            }
        }
    }

    override fun updatePlaybackState(playbackStateCompat: PlaybackStateCompat?) {

        if (playbackStateCompat != null) {

            // Saved even when no bar exists, so a later click on the bar can open the full player
            // with these extras.
            mediaExtras = playbackStateCompat.extras
        }

        if (mediaplayerBar == null) {

            return
        }

        // With nothing loaded, the bar slides out to the left and the icon flags are left as they
        // are.
        if (!mediaPlayerHelper.isMediaLoaded) {

            showHideUtil.hideToLeft()

            return

        } else {

            mediaplayerBar!!.visibility = View.VISIBLE
        }

        // For example, after a reset both flags are false; a paused state then plays the
        // pause-to-play animation and sets playIconSet, so a second paused state changes nothing
        // until a playing state flips the flags.
        if (mediaPlayerHelper.isPaused && !playIconSet) {

            playIconSet = true
            pauseIconSet = false

            playPauseButton!!.setImageDrawable(pauseToPlay)

            pauseToPlay.start()
            playPauseButton!!.contentDescription = currentActivity!!.getString(R.string.podcast_play)

            currentActivity!!.themeHelper.setComplementaryNavBarButtonTheme(playPauseButton)

        } else if (mediaPlayerHelper.isPlaying && !pauseIconSet) {

            playIconSet = false
            pauseIconSet = true

            playPauseButton!!.setImageDrawable(playToPause)

            playToPause.start()
            playPauseButton!!.contentDescription = currentActivity!!.getString(R.string.podcast_pause)

            currentActivity!!.themeHelper.setComplementaryNavBarButtonTheme(playPauseButton)
        }
    }
}
