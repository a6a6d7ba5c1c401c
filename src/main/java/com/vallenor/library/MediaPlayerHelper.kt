package com.vallenor.library

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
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

        /**
         * Starts the service playing the media of extras (BackgroundAudioService.XTRA_URL and its
         * other extras); the helpers connected to it follow.
         */
        @JvmStatic
        fun startPlaying(context: Context, extras: Bundle) {
            context.startService(Intent(BackgroundAudioService.ACTION_PLAY)
                .setComponent(ComponentName(context, AUDIO_SERVICE_CLASS))
                .putExtras(extras))
            serviceStarted = true
            helpers.keys.toList().forEach { it.connectToService() }
        }

        /**
         * Whether the service was started (or runs): until then there is nothing to connect to,
         * and binding would create it for nothing.
         */
        @Volatile
        @JvmStatic
        var serviceStarted = false

        private val helpers = java.util.WeakHashMap<MediaPlayerHelper, Boolean>()
    }

    init {
        helpers[this] = true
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
            updateMetadataFromState(state)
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
            updateMetadataFromState(controller.playbackState)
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
        if (connecting || !serviceStarted || !isServiceDeclared() || mediaBrowser.isConnected) {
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

    /**
     * The service's playback state carries the media's titles and art in its extras; they stand
     * for the metadata while the session gives none (a host without the system's session service).
     */
    private fun updateMetadataFromState(state: PlaybackStateCompat?) {
        val extras = state?.extras ?: return
        if (mediaController?.metadata != null || extras.getString(BackgroundAudioService.XTRA_URL) == null) {
            return
        }
        listener.updateMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, extras.getString(BackgroundAudioService.XTRA_TITLE))
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, extras.getString(BackgroundAudioService.XTRA_SUBTITLE))
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, extras.getString(BackgroundAudioService.XTRA_IMAGE_URL))
            .build())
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
