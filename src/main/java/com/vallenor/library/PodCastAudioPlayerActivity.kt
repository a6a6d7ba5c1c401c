/*
 * Shows the current media item's art, title and subtitle, and drives play/pause and stop through a
 * MediaPlayerHelper that reports back via updateMetadata and updatePlaybackState. onCreate builds
 * the views and the helper, onStart connects the helper to the playback service, and onDestroy
 * disconnects it. Callbacks can therefore arrive between start and destruction. The playback state
 * sets the play/pause button's icon and description, and the screen finishes once the helper
 * reports that nothing is loaded.
 */
package com.vallenor.library

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.vallenor.library.repository.ChurchRepository

/**
 * The full audio player, opened by tapping the mini player bar: the playing item's art, title and
 * subtitle with play/pause and stop. It closes when nothing is loaded any more (e.g. after stop).
 */
class PodCastAudioPlayerActivity : LibAbstractActivity<LibApplication>(), MediaPlayerHelper.MediaPlayerListener, View.OnClickListener {

    companion object {
        private val TAG = PodCastAudioPlayerActivity::class.java.simpleName
        private const val DEBUG = false
    }

    private lateinit var mediaPlayerHelper: MediaPlayerHelper
    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var playPauseButton: ImageButton
    private lateinit var stopButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        // The player shows whatever church is current; it does not select one.
        super.onCreate(savedInstanceState, false)
        setContentView(R.layout.activity_podcast_audio_player)

        imageView = findViewById<ImageView>(R.id.image)!!
        titleView = findViewById<TextView>(R.id.title)!!
        subtitleView = findViewById<TextView>(R.id.subtitle)!!
        playPauseButton = findViewById<ImageButton>(R.id.play_button)!!
        stopButton = findViewById<ImageButton>(R.id.stop_button)!!
        playPauseButton.setOnClickListener(this)
        stopButton.setOnClickListener(this)

        setChurch(ChurchRepository.getCurrentChurch())
        // The title and button theming apply only when a church is current; without one, the
        // layout's default look stays.
        if (mChurch != null) {
            setChurchUI()
            themeHelper.setChurchButtonTheme(playPauseButton, stopButton)
        }
        setUpIndicator(true)

        // Built last in onCreate because onStart connects it; onStart always follows onCreate, so
        // the lateinit field is set by then.
        mediaPlayerHelper = MediaPlayerHelper(mApplication, this)
    }

    override fun onStart() {
        super.onStart()
        mediaPlayerHelper.connectToService()
    }

    override fun onDestroy() {
        mediaPlayerHelper.disconnectFromSever()
        super.onDestroy()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.play_button) {
            // A false result from play() makes the same button pause instead, so the one button
            // toggles playback.
            if (!mediaPlayerHelper.play()) {
                mediaPlayerHelper.pause()
            }
        } else if (view.id == R.id.stop_button) {
            mediaPlayerHelper.stop()
        }
    }

    override fun onConnect() {
    }

    override fun updateMetadata(mediaMetadataCompat: MediaMetadataCompat?) {
        // Null metadata leaves the views showing what they already had.
        if (mediaMetadataCompat == null) {
            return
        }
        titleView.text = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
        subtitleView.text = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
        val imageUrl = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
        // Glide will not load into a destroyed activity, and a late callback can arrive after
        // destruction. Without an art URI, the image is hidden so the previous item's art does not
        // linger.
        if (imageUrl != null && !isDestroyed) {
            imageView.visibility = View.VISIBLE
            Glide.with(this).load(imageUrl)
                .placeholder(R.drawable.image_small_rounder_placeholder)
                .into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }

    override fun updatePlaybackState(playbackStateCompat: PlaybackStateCompat?) {
        // The helper's own flags are read rather than the passed state. When nothing is loaded
        // (e.g. after stop), the player closes and the buttons are not updated.
        if (!mediaPlayerHelper.isMediaLoaded) {
            finish()
            return
        }
        if (mediaPlayerHelper.isPlaying) {
            playPauseButton.setImageResource(R.drawable.mediaplayer_ic_pause)
            playPauseButton.contentDescription = getString(R.string.podcast_pause)
        } else {
            playPauseButton.setImageResource(R.drawable.mediaplayer_ic_play)
            playPauseButton.contentDescription = getString(R.string.podcast_play)
        }
    }
}
