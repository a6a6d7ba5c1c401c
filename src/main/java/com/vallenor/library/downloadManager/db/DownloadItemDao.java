/*
 * Room data access for DownloadItem rows, filtered by church id, url, area id and download status,
 * plus play-history reads and bulk insert, update and delete. Most reads come in two forms: a
 * LiveData one for observers and a plain one that returns its rows at once. getDistinctByUrl wraps
 * the protected loadByUrl query in a DistinctLiveData, giving it an equality rule and the source
 * to load from.
 */
package com.vallenor.library.downloadManager.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.vallenor.library.viewmodel.DistinctLiveData;

import java.util.List;

@Dao
public abstract class DownloadItemDao {
	@Query("SELECT * FROM DownloadItem")
	public abstract LiveData<List<DownloadItem>> getAll();

	@Query("SELECT * FROM DownloadItem WHERE url = :url")
	public abstract DownloadItem getByUrl(String url);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND url = :url")
	protected abstract LiveData<DownloadItem> loadByUrl(String churchId, String url);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND url = :url")
	public abstract DownloadItem getItem(String churchId, String url);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId")
	public abstract LiveData<List<DownloadItem>> loadAllByChurch(String churchId);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND area_id = :areaId")
	public abstract LiveData<List<DownloadItem>> loadAllByArea(String churchId, String areaId);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND area_id = :areaId")
	public abstract List<DownloadItem> getAllByArea(String churchId, String areaId);

	/**
	 * Room expands the int array into the IN list, so passing {a, b} matches rows whose
	 * download_status is either a or b.
	 */
	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND area_id = :areaId AND download_status IN (:status)")
	public abstract List<DownloadItem> fetchItemsByAreaWithStatus(final String churchId, final String areaId, final int[] status);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND area_id = :areaId AND download_status IN (:status)")
	public abstract LiveData<List<DownloadItem>> getItemsByAreaWithStatus(final String churchId, final String areaId, final int[] status);

	@Query("SELECT COUNT(*) FROM DownloadItem WHERE church_id = :churchId AND area_id = :areaId AND download_status IN (:status)")
	public abstract int countItemsInAreaWithStatus(final String churchId, final String areaId, final int[] status);

	/**
	 * Only rows with some play progress and a recorded play time are returned, oldest play first,
	 * with no limit on the count.
	 */
	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND play_progress > 0 AND last_play_update IS NOT NULL ORDER BY last_play_update")
	public abstract List<DownloadItem> gePlayedItems(final String churchId);

	/**
	 * Same filter as gePlayedItems but newest play first, capped at the ten most recent rows.
	 */
	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND play_progress > 0 AND last_play_update IS NOT NULL ORDER BY last_play_update DESC LIMIT 10")
	public abstract List<DownloadItem> getLastPlayedItems(final String churchId);

	@Query("SELECT * FROM DownloadItem WHERE church_id = :churchId AND play_progress > 0 AND last_play_update IS NOT NULL ORDER BY last_play_update DESC LIMIT 10")
	public abstract LiveData<List<DownloadItem>> loadLastPlayedItems(final String churchId);

	/**
	 * Clears the playing flag on every row that has it set; rows already at 0 are not touched.
	 */
	@Query("UPDATE DownloadItem SET is_playing = 0 WHERE is_playing = 1")
	public abstract void resetPlayingItems();

	@Query("DELETE FROM DownloadItem")
	public abstract void deleteAll();

	@Query("DELETE FROM DownloadItem WHERE church_id = :churchId")
	public abstract void deleteAllByChurch(String churchId);

	/**
	 * With REPLACE, an incoming item whose primary key already exists replaces the stored row
	 * instead of failing the insert.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	public abstract void insertAll(DownloadItem... downloads);

	@Delete
	public abstract void delete(DownloadItem... downloadItems);

	/**
	 * Rows are matched by primary key; items with no stored row change nothing.
	 */
	@Update(onConflict = OnConflictStrategy.REPLACE)
	public abstract void updateAll(DownloadItem... downloadItems);

	public LiveData<DownloadItem> getDistinctByUrl(final String churchId, final String url) {
		return new DistinctLiveData<DownloadItem>() {

			@Override
			protected boolean equals(DownloadItem newObj, DownloadItem lastObj) {
				// A null new value never counts as equal to the last one, while non-null values
				// are compared with DownloadItem.equals.
				return newObj != null && newObj.equals(lastObj);
			}

			@Override
			protected LiveData<DownloadItem> load() {
				// Each load queries with the churchId and url captured from getDistinctByUrl's
				// arguments.
				return loadByUrl(churchId, url);
			}
		}.asLiveData();
	}
}
