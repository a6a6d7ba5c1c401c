package com.vallenor.library.model

import android.os.Bundle
import android.text.Html

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.BackgroundAudioService
import com.vallenor.library.LibApplication
import com.vallenor.library.MediaPlayerHelper
import com.vallenor.library.VideoPlayerActivity
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.downloadManager.DownloadItemViewModel
import com.vallenor.library.downloadManager.db.DownloadItem
import com.vallenor.library.media.Media
import com.vallenor.library.util.StringUtils

/**
 * An episode of a podcasts (sermons) feed: audio, and optionally a video, an image and a notes
 * page (the alternate link). The author comes from the entry's `<author><name>`.
 */
class PodCast(church: Church?) : RecentEntry(church), Media.MediaProvider {

    var authorName: String? = null

    /**
     * The summary as HTML, or "" when there is none.
     */
    val summaryHTML: CharSequence
        get() = summary?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) } ?: ""

    fun hasAudioURL(): Boolean = StringUtils.isNotBlank(audioURL)

    fun hasAlternateURL(): Boolean = StringUtils.isNotBlank(alternateURL)

    /**
     * The episode's video: a streaming video for the pages of video services (YouTube, Vimeo,
     * Facebook), a video file otherwise.
     */
    override fun getMedia(): Media = buildMedia(
        videoURL,
        if (Media.isHTML5Video(videoURL)) Media.TYPE.MEDIA_TYPE_STREAMING_VIDEO else Media.TYPE.MEDIA_TYPE_VIDEO
    )

    /**
     * The entry's arguments with the title the player shows.
     */
    override fun getMediaArguments(): Bundle {
        val args = getArguments()!!
        args.putString(VideoPlayerActivity.VIDEO_TITLE, title)
        return args
    }

    private fun buildMedia(url: String?, type: Media.TYPE): Media {
        val media = Media()
        media.url = url
        media.type = type
        media.title = title
        media.thumbUrl = imageURL
        return media
    }

    fun playVideo(activity: LibAbstractActivity<*>) {
        if (hasVideoURL()) activity.playVideo(this)
    }

    /**
     * Plays the episode's audio in the app's background audio service (the mini player bar and
     * the full player control it).
     */
    fun playAudio(activity: LibAbstractActivity<*>) {
        if (!hasAudioURL()) return
        val extras = getArguments() ?: Bundle()
        extras.putString(LibApplication.XTRA_CHURCH_ID, church.id)
        extras.putString(LibApplication.XTRA_AREA_ID, areaId)
        extras.putString(BackgroundAudioService.XTRA_URL, audioURL)
        extras.putString(BackgroundAudioService.XTRA_TITLE, title)
        extras.putString(BackgroundAudioService.XTRA_SUBTITLE, authorName ?: church.getAreaById(areaId)?.title)
        extras.putString(BackgroundAudioService.XTRA_IMAGE_URL, imageURL)
        MediaPlayerHelper.startPlaying(activity, extras)
    }

    /**
     * Downloads the episode's audio to the device, as an item of the area.
     */
    fun postDownload(area: AbstractArea?) {
        val url = audioURL ?: return
        LibApplication.getInstance().downloadManager.download(church.id, area?.id ?: areaId, url, id)
    }

    /**
     * Sends the download record of the episode's audio (null while there is none) to observer
     * while owner is alive.
     */
    fun observeDownload(viewModel: DownloadItemViewModel, owner: LifecycleOwner, observer: Observer<DownloadItem?>) {
        val url = audioURL ?: return
        val liveData = downloadLiveData ?: viewModel.getDownloadItem(church.id, url).also { downloadLiveData = it }
        liveData.observe(owner, observer)
    }

    /**
     * Stops sending the download record to observer.
     */
    fun removeObserver(observer: Observer<DownloadItem?>) {
        downloadLiveData?.removeObserver(observer)
    }

    /** The download record observed through observeDownload. */
    private var downloadLiveData: LiveData<DownloadItem?>? = null

    companion object {
        /**
         * Newest first; episodes without a date go last.
         */
        val DATE_COMPARATOR: Comparator<PodCast> = Comparator { a, b -> compareValues(b.date, a.date) }

        /**
         * By title, A to Z, ignoring letter case.
         */
        val TITLE_ALPHA_COMPARATOR: Comparator<PodCast> =
            compareBy(String.CASE_INSENSITIVE_ORDER) { it.title ?: "" }
    }
}
