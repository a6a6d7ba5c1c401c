package com.vallenor.library.features.alerts.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Read and archived alerts. The church queries also return the rows migrated for any church
 * ("*"). Runs on the calling thread, which must not be the main one.
 */
@Dao
public interface ReadAlertDao {

    /** The row of the church, else the migrated one; null when the alert has none. */
    @Query("SELECT * FROM ReadAlert WHERE alert_id = :alertId AND church_id IN (:churchId, '*') ORDER BY church_id = '*' LIMIT 1")
    ReadAlert loadById(String alertId, String churchId);

    @Query("SELECT * FROM ReadAlert WHERE church_id IN (:churchId, '*')")
    List<ReadAlert> getAllByChurch(String churchId);

    @Query("SELECT DISTINCT alert_id FROM ReadAlert WHERE church_id IN (:churchId, '*') AND is_read = 1")
    List<String> getReadAllIdsByChurch(String churchId);

    @Query("SELECT DISTINCT alert_id FROM ReadAlert WHERE church_id IN (:churchId, '*') AND is_archived = 1")
    List<String> getAllArchivedIdsByChurch(String churchId);

    /** A row with the same alert and church is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ReadAlert... readAlerts);

    @Delete
    void delete(ReadAlert readAlert);

    @Query("DELETE FROM ReadAlert")
    void deleteAll();
}
