package com.vallenor.library.downloadManager.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.tonyodev.fetch2.Status;

import java.util.Date;
import java.util.Objects;

/**
 * A media file of a church area known to the download manager: where it is downloaded from, its
 * download status and how far it has been played. One row per church and url.
 */
@Entity(tableName = "DownloadItem", primaryKeys = {"church_id", "url"})
public class DownloadItem {

	@NonNull
	@ColumnInfo(name = "url")
	private String url;

	@NonNull
	@ColumnInfo(name = "church_id")
	private String churchId;

	@Nullable
	@ColumnInfo(name = "area_id")
	private String areaId;

	/** The id of the area's entry (e.g. the podcast) whose media this is. */
	@Nullable
	@ColumnInfo(name = "item_id")
	private String itemId;

	@ColumnInfo(name = "download_status")
	private int downloadStatus;

	/** Size of the file in bytes, 0 while unknown. */
	@ColumnInfo(name = "size")
	private long size;

	@ColumnInfo(name = "downloaded_bytes")
	private long downloadedBytes;

	/** Length of the media, in milliseconds, 0 while unknown. */
	@ColumnInfo(name = "play_duration")
	private long playDuration;

	/** Played position, in milliseconds. */
	@ColumnInfo(name = "play_progress")
	private long playProgress;

	@Nullable
	@ColumnInfo(name = "last_play_update")
	private Date lastPlayUpdate;

	@ColumnInfo(name = "is_playing")
	private boolean playing;

	public DownloadItem(@NonNull String url, @NonNull String churchId, @Nullable String areaId, int downloadStatus) {
		this.url = url;
		this.churchId = churchId;
		this.areaId = areaId;
		this.downloadStatus = downloadStatus;
	}

	@NonNull
	public String getUrl() {
		return url;
	}

	public void setUrl(@NonNull String url) {
		this.url = url;
	}

	@NonNull
	public String getChurchId() {
		return churchId;
	}

	public void setChurchId(@NonNull String churchId) {
		this.churchId = churchId;
	}

	@Nullable
	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(@Nullable String areaId) {
		this.areaId = areaId;
	}

	@Nullable
	public String getItemId() {
		return itemId;
	}

	public void setItemId(@Nullable String itemId) {
		this.itemId = itemId;
	}

	/** Played part-way: some progress, and the end not reached yet. */
	public boolean isPlayInProgress() {
		return playProgress > 0 && !isPlayComplete();
	}

	/** Played to the end (its length known). */
	public boolean isPlayComplete() {
		return playDuration > 0 && playProgress >= playDuration;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public long getPlayProgress() {
		return playProgress;
	}

	public void setPlayProgress(long playProgress) {
		this.playProgress = playProgress;
	}

	@Nullable
	public Date getLastPlayUpdate() {
		return lastPlayUpdate;
	}

	public void setLastPlayUpdate(@Nullable Date lastPlayUpdate) {
		this.lastPlayUpdate = lastPlayUpdate;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/**
	 * Equal when every stored value is equal, so an observer sees a change of status, progress
	 * or playing state as a new value.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DownloadItem)) return false;
		DownloadItem that = (DownloadItem) o;
		return downloadStatus == that.downloadStatus
				&& size == that.size
				&& downloadedBytes == that.downloadedBytes
				&& playDuration == that.playDuration
				&& playProgress == that.playProgress
				&& playing == that.playing
				&& url.equals(that.url)
				&& churchId.equals(that.churchId)
				&& Objects.equals(areaId, that.areaId)
				&& Objects.equals(itemId, that.itemId)
				&& Objects.equals(lastPlayUpdate, that.lastPlayUpdate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, churchId, areaId, itemId, downloadStatus, size, downloadedBytes, playDuration, playProgress, lastPlayUpdate, playing);
	}

	/**
	 * The icon (a FontAwesome code) and label of a download button. The shared values of the
	 * static getters are compared by reference.
	 */
	public static class StatusData {
		public final int iconCode;
		@NonNull
		public final String status;
		/** The icon as text, for views that show it in the icon font. */
		@NonNull
		public final String iconString;

		StatusData(int iconCode, @NonNull String status) {
			this.iconCode = iconCode;
			this.status = status;
			this.iconString = new String(Character.toChars(iconCode));
		}
	}

	private static StatusData downloadIconAndLabel;
	private static StatusData stopStatusIconAndLabel;
	private static StatusData deleteStatusIconAndLabel;
	private static StatusData queuedStatusIconAndLabel;

	private static String label(int resId) {
		return LibApplication.getInstance().getString(resId);
	}

	/** Offers to download (fa-download). */
	@NonNull
	public static synchronized StatusData getDownloadIconAndLabel() {
		if (downloadIconAndLabel == null) downloadIconAndLabel = new StatusData(0xf019, label(R.string.podcast_download_status_download));
		return downloadIconAndLabel;
	}

	/** Offers to stop a running download (fa-stop). */
	@NonNull
	public static synchronized StatusData getStopStatusIconAndLabel() {
		if (stopStatusIconAndLabel == null) stopStatusIconAndLabel = new StatusData(0xf04d, label(R.string.podcast_download_status_stop));
		return stopStatusIconAndLabel;
	}

	/** Offers to delete a downloaded file (fa-trash). */
	@NonNull
	public static synchronized StatusData getDeleteStatusIconAndLabel() {
		if (deleteStatusIconAndLabel == null) deleteStatusIconAndLabel = new StatusData(0xf1f8, label(R.string.podcast_download_status_delete));
		return deleteStatusIconAndLabel;
	}

	@NonNull
	private static synchronized StatusData getQueuedStatusIconAndLabel() {
		if (queuedStatusIconAndLabel == null) queuedStatusIconAndLabel = new StatusData(0xf017, label(R.string.podcast_download_status_queued));
		return queuedStatusIconAndLabel;
	}

	/**
	 * What the download button shows for this item: waiting items show they are queued, running
	 * or paused ones offer stop, finished ones delete, and the rest (failed, cancelled, removed)
	 * offer a new download.
	 */
	@NonNull
	public StatusData getStatusIconAndLabel() {
		switch (Status.valueOf(downloadStatus)) {
			case QUEUED:
			case ADDED:
				return getQueuedStatusIconAndLabel();
			case DOWNLOADING:
			case PAUSED:
				return getStopStatusIconAndLabel();
			case COMPLETED:
				return getDeleteStatusIconAndLabel();
			default:
				return getDownloadIconAndLabel();
		}
	}
}
