/*
 * Binds one podcast entry to a row of the sermon series list, showing its download state, its
 * playback progress and an animated equalizer while it plays. bindViewEntry fills the text and
 * icons, resets the row, then subscribes downloadObserver to the entry's download record. Each
 * record update runs setupDownloadStatus and is passed on to onPlayingItemChange, which subscribes
 * onPlayingStatusChange to the shared PlayingPodcastViewModel while this entry is playing; status
 * changes then drive updateStatus. Observers are removed before a rebind and on unbind, clearing
 * downloadItem and playingStatus with them. Clicks on the download button start, cancel or refresh
 * the download, depending on the stored status.
 */
package com.vallenor.library.features.sermonseries

import android.graphics.drawable.Animatable
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.Observer
import androidx.media3.common.util.UnstableApi
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.vallenor.library.BackgroundAudioService.MPSTATUS
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.databinding.ListitemSermonSerieItemBinding
import com.vallenor.library.downloadManager.db.DownloadItem
import com.vallenor.library.features.common.AreaItemHolder
import com.vallenor.library.model.PodCast
import com.vallenor.library.util.DateUtils
import com.vallenor.library.viewmodel.PlayingPodcastViewModel
import com.google.android.material.snackbar.Snackbar
import com.tonyodev.fetch2.Status

@UnstableApi
class SermonSeriesPodcastHolder(
    binding: ListitemSermonSerieItemBinding,
    fragment: SermonSeriesFragment,
) :
    AreaItemHolder<PodCast, ListitemSermonSerieItemBinding, SermonSeriesAdapter, SermonSeriesFragment>(
        binding, fragment
    ) {

    companion object {
        private val TAG = SermonSeriesPodcastHolder::class.java.simpleName
        private const val DEBUG = false
    }

    /**
     * Last download record accepted for this entry. It is null when there is no record or after
     * removeObservers, and both updateStatus and onClick read it.
     */
    private var downloadItem: DownloadItem? = null

    /**
     * Created on first use and then kept, so later binds of the same holder reuse one drawable.
     */
    private var playEqualizer: AnimatedVectorDrawableCompat? = null

    /**
     * Observers are dropped before super.bindView, so a recycled holder stops reacting to the
     * entry it held before the new one is bound.
     */
    override fun bindView(entry: PodCast, position: Int) {
        removeObservers()
        super.bindView(entry, position)
    }

    /**
     * Detaches all three observers and clears the cached record and status, so updateStatus does
     * nothing until a new record arrives.
     */
    private fun removeObservers() {
        if (entry != null) {
            entry!!.removeObserver(downloadObserver)
        }

        if (playingPodcastViewModel != null) {
            playingPodcastViewModel.playingItem.removeObserver(onPlayingItemChange)
            playingPodcastViewModel.playingStatus.removeObserver(onPlayingStatusChange)
        }

        downloadItem = null
        // With this null, a later updateStatus(null) keeps it null, so the equalizer cannot start
        // until a real player status is delivered.
        playingStatus = null
    }

    /**
     * Picks the button glyph and the tooltip text (download, stop or delete) from the record's
     * Fetch status, and updates the download and playback progress views. A null record resets the
     * row to the plain download state.
     */
    private fun setupDownloadStatus(downloadItem: DownloadItem?) {
        this.downloadItem = downloadItem

        var menuTitle = R.string.fragment_sermonseries_sermon_download
        val iconAndLabel: DownloadItem.StatusData? = if (downloadItem != null) {
            val status = downloadItem.downloadStatus
            // A DOWNLOADING record with size 0 has no known total, so the bar is switched to
            // indeterminate. With size 5000000 and 1250000 bytes downloaded, the bar shows a
            // quarter.
            val result = if (status == Status.DOWNLOADING.value) {
                if (downloadItem.size > 0) {
                    // The mode is toggled only when it differs, which avoids restarting the bar on
                    // every progress update.
                    if (binding!!.downloadProgressBar.isIndeterminate) {
                        binding.downloadProgressBar.isIndeterminate = false
                    }
                    binding.downloadProgressBar.max =
                        downloadItem.size.toInt()
                    // The setProgress overload that animates exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        binding.downloadProgressBar.setProgress(
                            downloadItem.downloadedBytes.toInt(),
                            true
                        )
                    } else {
                        binding.downloadProgressBar.setProgress(
                            downloadItem.downloadedBytes.toInt()
                        )
                    }
                } else if (!binding!!.downloadProgressBar.isIndeterminate) {
                    binding.downloadProgressBar.isIndeterminate = true
                }
                menuTitle = R.string.fragment_sermonseries_sermon_stop_download
                DownloadItem.getStopStatusIconAndLabel()
            } else if (status == Status.QUEUED.value || status == Status.ADDED.value) {
                menuTitle = R.string.fragment_sermonseries_sermon_stop_download
                downloadItem.statusIconAndLabel
            } else if (status == Status.COMPLETED.value) {
                menuTitle = R.string.fragment_sermonseries_sermon_delete_download
                DownloadItem.getDeleteStatusIconAndLabel()
            } else {
                downloadItem.statusIconAndLabel
            }
            // Refreshes the play icon against the record just stored in downloadItem, using the
            // status already held.
            updateStatus(null)
            if (downloadItem.isPlayComplete) {
                binding!!.playComplete.visibility = View.VISIBLE
                binding.playProgress.visibility = View.GONE
                binding.playRemaining.visibility = View.GONE
            } else if (downloadItem.isPlayInProgress) {
                binding!!.playComplete.visibility = View.GONE
                // The max is set only when the bar turns visible, so it is not reset on each
                // update.
                if (binding.playProgress.visibility != View.VISIBLE) {
                    binding.playProgress.visibility =
                        View.VISIBLE
                    binding.playRemaining.visibility =
                        View.VISIBLE
                    binding.playProgress.max =
                        downloadItem.playDuration.toInt()
                }
                // Skips setProgress when the value is unchanged, so the animation does not replay.
                if (binding.playProgress.progress != downloadItem.playProgress.toInt()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        binding.playProgress.setProgress(
                            downloadItem.playProgress.toInt(), true
                        )
                    } else {
                        binding.playProgress.setProgress(
                            downloadItem.playProgress.toInt()
                        )
                    }
                }
                // Remaining whole seconds are picked as seconds or minutes. Duration 185000 ms
                // with progress 65000 ms gives 120 s, shown as 2 minutes; 45000 ms left shows 45
                // seconds; 119 s rounds down to 1 minute.
                var seconds: Long = (downloadItem.playDuration - downloadItem.playProgress) / 1000
                if (seconds < 60) {
                    binding.playRemaining.text =
                        fragment!!.getQuantityString(
                            R.plurals.fragment_sermonseries_sermon_item_play_progress_secs,
                            seconds.toInt()
                        )
                } else {
                    seconds /= 60
                    binding.playRemaining.text =
                        fragment!!.getQuantityString(
                            R.plurals.fragment_sermonseries_sermon_item_play_progress_mins,
                            seconds.toInt()
                        )
                }
            }
            result
        } else {
            menuTitle = R.string.fragment_sermonseries_sermon_download
            val result = DownloadItem.getDownloadIconAndLabel()
            binding!!.playComplete.visibility = View.GONE
            binding.playProgress.visibility = View.GONE
            binding.playRemaining.visibility = View.GONE
            result
        }
        // An active download uses smaller 15dip text so it fits beside the visible progress bar.
        // Every other state uses 20dip and hides the bar.
        if (iconAndLabel != null) {
            if (downloadItem != null && downloadItem.downloadStatus == Status.DOWNLOADING.value) {
                binding!!.download.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    15f
                )
                binding.downloadProgressBar.visibility =
                    View.VISIBLE
            } else {
                binding!!.download.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f
                )
                binding.downloadProgressBar.visibility =
                    View.GONE
            }
            binding.download.text = iconAndLabel.iconString
        }
        // tooltipText is available only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding!!.download.tooltipText = fragment!!.getString(menuTitle)
        }
    }

    /**
     * Ignores records whose church, area or item id differ from the entry's. A null record passes
     * through and resets the row. If the holder has no entry, it detaches everything.
     */
    private val downloadObserver = Observer<DownloadItem?> { downloadItem ->
        if (entry != null) {
            if (downloadItem != null) {
                if (entry!!.church.id != downloadItem.churchId) {
                    return@Observer
                }
                if (entry!!.areaId != downloadItem.areaId) {
                    return@Observer
                }
                if (entry!!.id != downloadItem.itemId) {
                    return@Observer
                }
            }

            setupDownloadStatus(downloadItem)
            // Called directly so the playing state is re-checked on every download update.
            onPlayingItemChange.onChanged(downloadItem)
        } else {
            removeObservers()
        }
    }

    /**
     * Last player status received. Null values passed to updateStatus do not overwrite it.
     */
    private var playingStatus: MPSTATUS? = MPSTATUS.IDLE

    /**
     * One app-wide view model, shared by every holder.
     */
    private val playingPodcastViewModel: PlayingPodcastViewModel =
        LibApplication.getInstance().playingPodcastViewModel

    private val onPlayingItemChange = object : Observer<DownloadItem?> {
        override fun onChanged(downloadItem: DownloadItem?) {
            // A null item counts as this entry's item; another entry's item stops observing
            val isSameItem = entry != null && (downloadItem == null ||
                    (entry!!.church.id == downloadItem.churchId &&
                            entry!!.areaId == downloadItem.areaId &&
                            entry!!.id == downloadItem.itemId))

            // Observing again with the same observer and the same lifecycle owner is allowed by
            // LiveData, so repeated playing updates do not register duplicates.
            if (isSameItem && downloadItem?.isPlaying == true) {
                updateStatus(playingPodcastViewModel.playingStatus.value)
                playingPodcastViewModel.playingStatus.observe(
                    fragment.viewLifecycleOwner,
                    onPlayingStatusChange
                )
            } else {
                playingPodcastViewModel.playingItem.removeObserver(this)
                playingPodcastViewModel.playingStatus.removeObserver(onPlayingStatusChange)
                // A null item detaches the observers but leaves the icon as it is.
                if (downloadItem != null) {
                    updateStatus(null)
                }
            }
        }
    }

    /**
     * Shows the equalizer only while the record is playing and the status is STARTED or BUFFERING;
     * otherwise it stops the equalizer and restores the play arrow. Checking whether the current
     * icon is Animatable prevents restarting an animation that is already running.
     */
    private fun updateStatus(newStatus: MPSTATUS?) {
        if (newStatus != null) {
            playingStatus = newStatus
        }
        if (downloadItem == null) {
            return
        }
        val playAudioIcon = binding!!.playAudio.icon
        val isPlayAnimating =  playAudioIcon is Animatable
        if (downloadItem!!.isPlaying &&
            (playingStatus == MPSTATUS.STARTED ||
                    playingStatus == MPSTATUS.BUFFERING)) {
                if (!isPlayAnimating) {
                    if (playEqualizer == null) {
                        playEqualizer = AnimatedVectorDrawableCompat.create(
                            fragment!!.requireContext(),
                            R.drawable.avd_play_equalizer_24dp
                        )
                    }
                    binding.playAudio.icon = playEqualizer
                    playEqualizer!!.start()
                }
            } else {
                if (isPlayAnimating) {
                    (playAudioIcon as Animatable).stop()
                    binding.playAudio.setIconResource(R.drawable.ic_play_arrow_black_24dp)
                }
        }
    }

    /**
     * Forwards player status to updateStatus while an entry is bound; without an entry it detaches
     * both view model observers.
     */
    private val onPlayingStatusChange: Observer<MPSTATUS> = object : Observer<MPSTATUS> {
        override fun onChanged(newStatus: MPSTATUS) {
            if (entry != null) {
                updateStatus(newStatus)
            } else {
                playingPodcastViewModel.playingItem.removeObserver(onPlayingItemChange)
                playingPodcastViewModel.playingStatus.removeObserver(this)
            }
        }
    }

    /**
     * Fills the row from entry and starts download observation. It runs with the observers already
     * removed by bindView.
     */
    override fun bindViewEntry() {
        binding!!.title.setText(entry!!.title)
        binding.date.text = DateUtils.formatMediumDate(fragment!!.activity, entry!!.date)

        val authorName = entry!!.authorName
        if (!authorName.isNullOrBlank()) {
            entry!!.authorName
        }

        val dateStr = DateUtils.formatMediumDate(fragment.activity, entry!!.date)

        binding.iconAudio.visibility = if (entry!!.hasAudioURL()) View.VISIBLE else View.GONE
        binding.iconVideo.visibility = if (entry!!.hasVideoURL()) View.VISIBLE else View.GONE
        binding.iconNotes.visibility = if (entry!!.hasAlternateURL()) View.VISIBLE else View.GONE

        // INVISIBLE rather than GONE keeps the buttons' space, so rows without audio keep the same
        // layout.
        binding.playAudio.visibility = if (entry!!.hasAudioURL()) View.VISIBLE else View.INVISIBLE
        binding.download.visibility = if (entry!!.hasAudioURL()) View.VISIBLE else View.INVISIBLE
        val playIcon = binding.playAudio.icon
        // Resets an equalizer left on the button from an earlier bind; the download observer
        // starts it again for an item that is playing.
        if (playIcon is Animatable) {
            playIcon.stop()
            binding.playAudio.setIconResource(R.drawable.ic_play_arrow_black_24dp)
        }
        // The row shows the default download state until the observer delivers a record.
        setupDownloadStatus(null)
        // Only entries with audio have a download record to watch.
        if (entry!!.hasAudioURL()) {
            entry!!.observeDownload(
                fragment.mDownloadItemViewModel,
                fragment.viewLifecycleOwner,
                downloadObserver
            )
        }

        fragment.getThemeHelper().setChurchTransparentButtonTheme(binding.playAudio, binding.download)

        // Both buttons route to onClick, which switches on the view id.
        binding.playAudio.setOnClickListener(this)
        binding.download.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.icon_video -> entry!!.playVideo(activity)
            R.id.playAudio -> entry!!.playAudio(activity)
            // The download action runs only after write storage permission is granted.
            R.id.download -> activity.permissionsUtils.checkWriteStoragePermission {
                // Without a cached record the status is NONE, which starts a new download.
                val status = if (downloadItem != null) Status.valueOf(downloadItem!!.downloadStatus) else Status.NONE
                when(status) {
                    Status.ADDED,
                    Status.QUEUED,
                    Status.DOWNLOADING,
                    Status.COMPLETED -> {
                        fragment!!.cancelDownload(downloadItem)
                        Snackbar
                            .make(binding!!.root, R.string.fragment_sermonseries_sermon_item_delete_download, Snackbar.LENGTH_LONG)
                            .show()
                    }
                    // A paused download only redraws the row from the cached record.
                    Status.PAUSED -> {
                        setupDownloadStatus(downloadItem)
                    }
                    Status.CANCELLED,
                    Status.REMOVED,
                    Status.FAILED,
                    Status.DELETED,
                    Status.NONE -> {
                        // Asks for a download of this entry within the fragment's current area.
                        entry!!.postDownload(fragment!!.getArea())
                        Snackbar
                            .make(binding!!.root, R.string.fragment_sermonseries_sermon_item_start_download, Snackbar.LENGTH_LONG)
                            .show()
                    }
                }
            }
            else -> super.onClick(v)
        }
    }

    /**
     * Detaches observers before the base unbinds, so no callback reaches a holder that has no
     * entry.
     */
    override fun unbindViewEntry() {
        removeObservers()
        super.unbindViewEntry()
    }

}
