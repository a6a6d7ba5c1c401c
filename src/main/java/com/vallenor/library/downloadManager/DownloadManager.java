package com.vallenor.library.downloadManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.vallenor.library.LibApplication;
import com.vallenor.library.downloadManager.db.DownloadItemDao;

/**
 * Keeps the downloads database of the church the app is showing.
 */
public class DownloadManager {

    private final LibApplication mApplication;
    @Nullable
    private volatile String currentChurchId;

    public DownloadManager(@NonNull LibApplication application) {
        mApplication = application;
    }

    /**
     * At start-up nothing is playing yet, so no row may stay marked as playing from an earlier
     * run.
     */
    @WorkerThread
    public void init(@Nullable String homeChurchId) {
        currentChurchId = homeChurchId;
        getDao().resetPlayingItems();
    }

    public void setCurrentChurch(@Nullable String churchId) {
        currentChurchId = churchId;
    }

    @Nullable
    public String getCurrentChurchId() {
        return currentChurchId;
    }

    @NonNull
    private DownloadItemDao getDao() {
        return mApplication.getDatabase().downloadItemDao();
    }
}
