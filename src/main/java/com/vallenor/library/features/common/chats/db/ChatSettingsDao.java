package com.vallenor.library.features.common.chats.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Chat notification settings. Runs on the calling thread, which must not be the main one.
 */
@Dao
public interface ChatSettingsDao {

    @Query("SELECT * FROM ChatSettings WHERE client_type = :clientType")
    List<ChatSettings> loadByClient(String clientType);

    /** A row of the same chat is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ChatSettings... chatSettings);

    @Delete
    void delete(ChatSettings... chatSettings);
}
