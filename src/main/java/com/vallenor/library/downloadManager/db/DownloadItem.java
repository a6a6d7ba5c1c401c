package com.vallenor.library.downloadManager.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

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

	@ColumnInfo(name = "download_status")
	private int downloadStatus;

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

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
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
				&& playProgress == that.playProgress
				&& playing == that.playing
				&& url.equals(that.url)
				&& churchId.equals(that.churchId)
				&& Objects.equals(areaId, that.areaId)
				&& Objects.equals(lastPlayUpdate, that.lastPlayUpdate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, churchId, areaId, downloadStatus, playProgress, lastPlayUpdate, playing);
	}
}
