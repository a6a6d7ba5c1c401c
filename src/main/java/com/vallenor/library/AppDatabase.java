/*
 * Keeps the app's one Room database over the download, read-alert and chat-settings tables. get()
 * builds it lazily, using double-checked locking on a volatile field so that concurrent first
 * calls build it once. When the database file is first created, a callback moves the read-alert
 * data held in SharedPreferences into the new tables. The nested converters let Room store Date as
 * epoch milliseconds and ZonedDateTime as ISO text.
 */
package com.vallenor.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.downloadManager.db.DownloadItemDao;
import com.vallenor.library.features.alerts.db.ReadAlert;
import com.vallenor.library.features.alerts.db.ReadAlertDao;
import com.vallenor.library.features.common.chats.db.ChatSettings;
import com.vallenor.library.features.common.chats.db.ChatSettingsDao;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * The app's database: downloads, read/archived alerts and chat notification settings.
 */
@Database(entities = {DownloadItem.class, ReadAlert.class, ChatSettings.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    // This is the file name under the app's database directory; changing it starts a new, empty
    // database.
    private static final String DATABASE_NAME = "vallenor.db";

    // volatile makes a fully built instance visible to threads that pass the unsynchronized null
    // check.
    private static volatile AppDatabase instance;

    public abstract DownloadItemDao downloadItemDao();

    public abstract ReadAlertDao readAlertDao();

    public abstract ChatSettingsDao chatSettingsDao();

    // The builder is given the application context, so the instance keeps no activity alive.
    @NonNull
    public static AppDatabase get(@NonNull Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .addCallback(new RoomDatabase.Callback() {
                                // Room calls onCreate only when the database file is first
                                // created, not on later opens, so the migration runs once.
                                @Override
                                public void onCreate(@NonNull SupportSQLiteDatabase db) {
                                    // read alerts were kept in the settings before the database
                                    LibApplication app = LibApplication.getInstance();
                                    // The editor handed to migrateSettingToDb is applied only
                                    // after it returns, so all its changes to the settings are
                                    // written in one apply.
                                    SharedPreferences settings = app.getSettings();
                                    SharedPreferences.Editor editor = settings.edit();
                                    app.getAlertsNotificationUtils().migrateSettingToDb(db, settings, editor);
                                    editor.apply();
                                }
                            })
                            .build();
                }
            }
        }
        return instance;
    }

    public static class Converters {
        @TypeConverter
        @Nullable
        public static Long fromDate(@Nullable Date date) {
            // A Date is stored as milliseconds since the epoch; null stays null.
            return date == null ? null : date.getTime();
        }

        @TypeConverter
        @Nullable
        public static Date toDate(@Nullable Long millis) {
            return millis == null ? null : new Date(millis);
        }

        @TypeConverter
        @Nullable
        public static String fromZonedDateTime(@Nullable ZonedDateTime dateTime) {
            // The ISO zoned form keeps both the offset and the zone id, so the parse in
            // toZonedDateTime gets back the same zone.
            return dateTime == null ? null : DateTimeFormatter.ISO_ZONED_DATE_TIME.format(dateTime);
        }

        @TypeConverter
        @Nullable
        public static ZonedDateTime toZonedDateTime(@Nullable String text) {
            // Text not in the ISO zoned form makes parse throw DateTimeParseException.
            return text == null ? null : ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME);
        }
    }
}
