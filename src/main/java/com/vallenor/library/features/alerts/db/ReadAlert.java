/*
 * A Room row whose key is the pair of alert id and church id, holding two flags behind plain
 * getters and setters; inserting a row with the same pair through ReadAlertDao.insertAll replaces
 * the old one.
 */
package com.vallenor.library.features.alerts.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * The read and archived marks of one alert of a church. Rows migrated from the old settings
 * have church id "*" (any church) and are read.
 */
@Entity(tableName = "ReadAlert", primaryKeys = {"alert_id", "church_id"})
public class ReadAlert {

    // Used as the church id of rows that count for every church; each church query of ReadAlertDao
    // matches this value beside the church asked for.
    public static final String ANY_CHURCH = "*";

    @NonNull
    @ColumnInfo(name = "alert_id")
    private String alertId;

    @NonNull
    @ColumnInfo(name = "church_id")
    private String churchId;

    // The SQL default only applies where a row is written without this column; rows built through
    // the constructor carry the value passed.
    @ColumnInfo(name = "is_read", defaultValue = "1")
    private boolean isRead;

    @ColumnInfo(name = "is_archived", defaultValue = "0")
    private boolean isArchived;

    public ReadAlert(@NonNull String alertId, @NonNull String churchId, boolean isRead, boolean isArchived) {
        this.alertId = alertId;
        this.churchId = churchId;
        this.isRead = isRead;
        this.isArchived = isArchived;
    }

    @NonNull
    public String getAlertId() {
        return alertId;
    }

    @NonNull
    public String getChurchId() {
        return churchId;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean archived) {
        isArchived = archived;
    }
}
