/*
 * A start command with ACTION_PLAY and a URL loads a podcast. load() stops the current playback
 * and sets the session metadata. On the single database thread it then finds or creates the
 * podcast's DownloadItem row and picks the downloaded file over the URL. It posts start() to the
 * main thread, which prepares a MediaPlayer asynchronously. onPrepared seeks to the saved
 * position, and resume() plays and starts a ticker that saves the position every five seconds.
 * Session commands, completion and errors all end in stopPlayback, which saves the position,
 * releases the player, publishes the status and, unless another podcast follows, deactivates the
 * session and stops the service.
 */
package com.vallenor.library

import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import com.tonyodev.fetch2.Status
import com.vallenor.library.downloadManager.db.DownloadItem
import java.util.Date
import java.util.concurrent.Executors

/**
 * The app's audio playback service: a media browser service whose media session the mini player
 * bar (AudioPlayerActivityCallback) and the full player (PodCastAudioPlayerActivity) control
 * through MediaPlayerHelper. It plays one podcast at a time with the platform media player, from
 * its downloaded file when there is one, else from its URL. The played position is kept on the
 * podcast's DownloadItem row, and the playing row and status are published on
 * LibApplication.getPlayingPodcastViewModel().
 */
class BackgroundAudioService : MediaBrowserServiceCompat(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's status, as the list rows show it. */
    enum class MPSTATUS { IDLE, BUFFERING, STARTED, PAUSED, STOPPED, COMPLETED, ERROR }

    companion object {
        /**
         * The same tag names the media session created in onCreate.
         */
        private val TAG = BackgroundAudioService::class.java.simpleName
        const val ACTION_PLAY = "com.vallenor.library.BackgroundAudioService.PLAY"
        const val XTRA_URL = "com.vallenor.library.BackgroundAudioService.XTRA_URL"
        const val XTRA_TITLE = "com.vallenor.library.BackgroundAudioService.XTRA_TITLE"
        const val XTRA_SUBTITLE = "com.vallenor.library.BackgroundAudioService.XTRA_SUBTITLE"
        const val XTRA_IMAGE_URL = "com.vallenor.library.BackgroundAudioService.XTRA_IMAGE_URL"
        /**
         * While playing, the position is saved every 5000 ms, so a killed process loses about five
         * seconds of progress at most.
         */
        private const val PROGRESS_INTERVAL_MS = 5000L
    }

    private lateinit var session: MediaSessionCompat
    private val handler = Handler(Looper.getMainLooper())
    private val dbExecutor = Executors.newSingleThreadExecutor()
    private var player: MediaPlayer? = null
    /**
     * prepared is true from onPrepared until the player is released; it keeps start, pause and
     * position reads away from an unprepared player.
     */
    private var prepared = false
    private var item: DownloadItem? = null
    private var status = MPSTATUS.IDLE
    /**
     * The extras of the latest load; load's posted start compares against it by identity to drop a
     * stale start.
     */
    private var extras = Bundle()

    private val app: LibApplication
        get() = application as LibApplication

    /**
     * The ticker reposts itself after each save, and it stops only through removeCallbacks.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            saveProgress()
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        MediaPlayerHelper.serviceStarted = true
        session = MediaSessionCompat(this, TAG)
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() = resume()
            override fun onPause() = pause()
            override fun onStop() = stopPlayback(MPSTATUS.STOPPED)
        })
        // Publishing the token lets browser clients connect to this session.
        sessionToken = session.sessionToken
        setState(PlaybackStateCompat.STATE_NONE)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // The root has no children (onLoadChildren sends an empty list); clients use the service
        // only for its session.
        return BrowserRoot(packageName, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mutableListOf())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A play intent without a URL is ignored; extras cannot be null here because
        // getStringExtra found a value in them.
        if (intent?.action == ACTION_PLAY && intent.getStringExtra(XTRA_URL) != null) {
            load(intent.extras!!)
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated without a
        // new play intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Playback is stopped before the session is released, because stopPlayback still sets the
        // session's state.
        stopPlayback(MPSTATUS.STOPPED)
        session.release()
        dbExecutor.shutdown()
        MediaPlayerHelper.serviceStarted = false
        super.onDestroy()
    }

    /**
     * Plays the podcast of the extras (XTRA_URL and the titles, with the church, area and entry
     * ids of LibApplication) from its last played position.
     */
    private fun load(newExtras: Bundle) {
        // IDLE saves and releases the previous podcast but keeps the session active and the
        // service running for the new one.
        stopPlayback(MPSTATUS.IDLE)
        extras = newExtras
        val url = newExtras.getString(XTRA_URL)!!
        session.setMetadata(MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, newExtras.getString(XTRA_TITLE))
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, newExtras.getString(XTRA_SUBTITLE))
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, newExtras.getString(XTRA_IMAGE_URL))
            .build())
        session.isActive = true
        status = MPSTATUS.BUFFERING
        setState(PlaybackStateCompat.STATE_BUFFERING)
        // The church id comes from the extras, or else from the download manager's current church,
        // or else an empty string.
        val churchId = newExtras.getString(LibApplication.XTRA_CHURCH_ID) ?: app.downloadManager.currentChurchId ?: ""
        dbExecutor.execute {
            // the row that keeps the played position; one is added for a podcast not downloaded
            val dao = app.database.downloadItemDao()
            val row = dao.getItem(churchId, url)
                ?: DownloadItem(url, churchId, newExtras.getString(LibApplication.XTRA_AREA_ID), Status.NONE.value)
            // The entry id is set only on a row that lacks one, so an existing row keeps its own.
            if (row.itemId == null) row.itemId = newExtras.getString(LibApplication.XTRA_ENTRY_ID)
            // A podcast played to the end starts again from 0 instead of from its end.
            if (row.isPlayComplete) row.playProgress = 0
            row.isPlaying = true
            row.lastPlayUpdate = Date()
            dao.insertAll(row)
            // The downloaded file is played when it exists, so the network is used only for
            // podcasts that are not downloaded.
            val source = app.downloadManager.getDownloadedFile(churchId, url)?.path ?: url
            // If a newer load replaced extras while this database work ran, this start is dropped;
            // after two quick play taps, only the second podcast starts.
            handler.post { if (extras === newExtras) start(row, source) }
        }
    }

    private fun start(row: DownloadItem, source: String) {
        item = row
        publish()
        // Each podcast gets a new player, and stopPlayback releases the old one first.
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        prepared = false
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build())
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnErrorListener(this)
        try {
            mediaPlayer.setDataSource(source)
            // prepareAsync returns at once, and onPrepared arrives later on the main thread.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "start() $source", e)
            // A bad source, such as an unreadable path, ends with ERROR and stops the service.
            stopPlayback(MPSTATUS.ERROR)
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        prepared = true
        // item is null when playback was stopped before preparation finished; the player is then
        // left unstarted.
        val row = item ?: return
        row.playDuration = mp.duration.toLong()
        // A podcast part-way through resumes there; a saved playProgress of 90000 seeks to 1:30.
        if (row.isPlayInProgress) mp.seekTo(row.playProgress.toInt())
        resume()
    }

    private fun resume() {
        val mediaPlayer = player ?: return
        // A play command before preparation is ignored, because onPrepared calls resume itself.
        if (!prepared || mediaPlayer.isPlaying) return
        mediaPlayer.start()
        status = MPSTATUS.STARTED
        item?.isPlaying = true
        setState(PlaybackStateCompat.STATE_PLAYING)
        // Removing before posting keeps a single ticker chain when resume is called repeatedly.
        handler.removeCallbacks(progressTicker)
        handler.post(progressTicker)
    }

    private fun pause() {
        val mediaPlayer = player ?: return
        if (!prepared || !mediaPlayer.isPlaying) return
        mediaPlayer.pause()
        handler.removeCallbacks(progressTicker)
        status = MPSTATUS.PAUSED
        // The position is saved at once on pause, since the ticker has just been removed.
        saveProgress()
        setState(PlaybackStateCompat.STATE_PAUSED)
    }

    override fun onCompletion(mp: MediaPlayer) {
        // The stored progress becomes the full duration; stopPlayback keeps this value because the
        // status is COMPLETED.
        item?.let { it.playProgress = it.playDuration }
        stopPlayback(MPSTATUS.COMPLETED)
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w(TAG, "onError() $what/$extra")
        stopPlayback(MPSTATUS.ERROR)
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true
    }

    /**
     * Ends the playback with the status (IDLE when another podcast follows): the position is
     * saved, the row is no longer playing and the player is released.
     */
    private fun stopPlayback(endStatus: MPSTATUS) {
        handler.removeCallbacks(progressTicker)
        val mediaPlayer = player
        // Only a prepared player's position is read; COMPLETED keeps the duration set in
        // onCompletion.
        if (mediaPlayer != null && prepared && endStatus != MPSTATUS.COMPLETED) {
            item?.playProgress = mediaPlayer.currentPosition.toLong()
        }
        item?.isPlaying = false
        // The save happens while item is still set, because saveProgress does nothing without it.
        saveProgress()
        mediaPlayer?.release()
        player = null
        prepared = false
        status = endStatus
        // The status is published before item is cleared, so observers get the last row together
        // with its end status.
        publish()
        item = null
        // IDLE skips this block because load() follows straight away with a new podcast.
        if (endStatus != MPSTATUS.IDLE) {
            setState(if (endStatus == MPSTATUS.ERROR) PlaybackStateCompat.STATE_ERROR else PlaybackStateCompat.STATE_STOPPED)
            session.isActive = false
            stopSelf()
        }
    }

    private fun saveProgress() {
        val row = item ?: return
        val mediaPlayer = player
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying) {
            row.playProgress = mediaPlayer.currentPosition.toLong()
        }
        row.lastPlayUpdate = Date()
        dbExecutor.execute { app.database.downloadItemDao().updateAll(row) }
        publish()
    }

    private fun publish() {
        app.playingPodcastViewModel.publish(item, status)
    }

    /**
     * The session's state; its extras (the podcast's) open the full player.
     */
    private fun setState(state: Int) {
        // The position is 0 until preparation, because an unprepared player's position is not
        // read.
        val position = if (prepared) player?.currentPosition?.toLong() ?: 0L else 0L
        session.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
                    or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP)
            .setState(state, position, 1f)
            .setExtras(Bundle(extras))
            .build())
    }
}
