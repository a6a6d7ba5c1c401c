package com.vallenor.library

import android.content.ComponentName
import android.content.Intent
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat

/**
 * Client of the app's audio playback service (a media browser service): connects to it, mirrors
 * its metadata and playback state to a [MediaPlayerListener], and sends it play/pause/stop.
 * The service is reached by class name, [AUDIO_SERVICE_CLASS].
 */
class MediaPlayerHelper(private val application: LibApplication, private val listener: MediaPlayerListener) {

    interface MediaPlayerListener {
        /** Connected to the service; the metadata and playback state follow at once. */
        fun onConnect()
        fun updateMetadata(mediaMetadataCompat: MediaMetadataCompat?)
        fun updatePlaybackState(playbackStateCompat: PlaybackStateCompat?)
    }

    companion object {
        private val TAG = MediaPlayerHelper::class.java.simpleName
        private const val DEBUG = false
        const val AUDIO_SERVICE_CLASS = "com.vallenor.library.BackgroundAudioService"
    }

    private var mediaController: MediaControllerCompat? = null
    private var connecting = false

    /**
     * The activity whose media keys (volume, headset buttons) control the playback.
     */
    var currentActivity: LibAbstractActivity<*>? = null
        set(value) {
            field = value
            val controller = mediaController
            if (value != null && controller != null) {
                MediaControllerCompat.setMediaController(value, controller)
            }
        }

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            listener.updateMetadata(metadata)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            listener.updatePlaybackState(state)
        }

        override fun onSessionDestroyed() {
            releaseController()
            listener.updatePlaybackState(null)
        }
    }

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            connecting = false
            val controller = MediaControllerCompat(application, mediaBrowser.sessionToken)
            controller.registerCallback(controllerCallback)
            mediaController = controller
            currentActivity?.let { MediaControllerCompat.setMediaController(it, controller) }
            listener.onConnect()
            listener.updateMetadata(controller.metadata)
            listener.updatePlaybackState(controller.playbackState)
        }

        override fun onConnectionSuspended() {
            releaseController()
            listener.updatePlaybackState(null)
        }

        override fun onConnectionFailed() {
            connecting = false
            if (DEBUG) Log.d(TAG, "onConnectionFailed() $AUDIO_SERVICE_CLASS")
        }
    }

    private val mediaBrowser: MediaBrowserCompat by lazy {
        MediaBrowserCompat(application, serviceComponent, connectionCallback, null)
    }

    private fun isServiceDeclared(): Boolean {
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(serviceComponent)
        return application.packageManager.resolveService(intent, 0) != null
    }

    private val serviceComponent = ComponentName(application, AUDIO_SERVICE_CLASS)

    /**
     * Connects unless already connected or connecting; a failed or lost connection is tried again.
     * Nothing happens while the app declares no such service.
     */
    fun connectToService() {
        if (connecting || !isServiceDeclared() || mediaBrowser.isConnected) {
            return
        }
        connecting = true
        try {
            mediaBrowser.connect()
        } catch (e: IllegalStateException) {
            // still disconnecting from a lost connection: the next call tries again
            connecting = false
            Log.w(TAG, "connectToService()", e)
        }
    }

    /**
     * Drops the connection (a screen with its own helper does so when it closes).
     */
    fun disconnectFromSever() {
        currentActivity = null
        releaseController()
        mediaBrowser.disconnect()
    }

    private fun releaseController() {
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        connecting = false
    }

    private val state: Int
        get() = mediaController?.playbackState?.state ?: PlaybackStateCompat.STATE_NONE

    /** Something is loaded in the player (playing, paused or about to play). */
    val isMediaLoaded: Boolean
        get() = when (state) {
            PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> false
            else -> true
        }

    val isPaused: Boolean
        get() = state == PlaybackStateCompat.STATE_PAUSED

    /** Playing, or about to (buffering, connecting). */
    val isPlaying: Boolean
        get() = when (state) {
            PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING,
            PlaybackStateCompat.STATE_FAST_FORWARDING, PlaybackStateCompat.STATE_REWINDING -> true
            else -> false
        }

    /**
     * Resumes the loaded media.
     * @return false when there is nothing to resume: not connected, or already playing.
     */
    fun play(): Boolean {
        val controller = mediaController ?: return false
        if (isPlaying) {
            return false
        }
        controller.transportControls.play()
        return true
    }

    fun pause() {
        mediaController?.transportControls?.pause()
    }

    fun stop() {
        mediaController?.transportControls?.stop()
    }
}
