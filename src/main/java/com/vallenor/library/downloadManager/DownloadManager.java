package com.vallenor.library.downloadManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import android.util.Log;

import com.vallenor.library.LibApplication;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.downloadManager.db.DownloadItemDao;
import com.vallenor.library.repository.HttpClientFactory;
import com.tonyodev.fetch2.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Keeps the downloads database of the church the app is showing, and downloads media files (e.g.
 * podcast audio) into the app's files folder, one at a time, recording their progress in it.
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();
    private static final String DOWNLOADS_DIR = "downloads";
    private static final int BUFFER_SIZE = 64 * 1024;
    /** Progress is written to the database at most every this many bytes. */
    private static final long PROGRESS_STEP = 256 * 1024;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Keys (church id + url) of downloads deleted while queued or running. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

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

    /**
     * Queues the download of url as an item of the church's area; a queued download shows at once
     * as QUEUED, then DOWNLOADING with its progress, and ends COMPLETED or FAILED.
     */
    public void download(@NonNull String churchId, @Nullable String areaId, @NonNull String url, @Nullable String itemId) {
        final String key = key(churchId, url);
        cancelled.remove(key);
        executor.execute(() -> {
            // a row kept for its play progress (played while not downloaded) is reused
            DownloadItem item = getDao().getItem(churchId, url);
            if (item == null) {
                item = new DownloadItem(url, churchId, areaId, Status.QUEUED.getValue());
            }
            item.setAreaId(areaId);
            item.setItemId(itemId);
            item.setDownloadStatus(Status.QUEUED.getValue());
            getDao().insertAll(item);
            fetch(item, key);
        });
    }

    /**
     * The downloaded file of url in the church, or null while it is not completely downloaded.
     */
    @Nullable
    @WorkerThread
    public File getDownloadedFile(@NonNull String churchId, @NonNull String url) {
        DownloadItem item = getDao().getItem(churchId, url);
        File file = getLocalFile(churchId, url);
        return item != null && item.getDownloadStatus() == Status.COMPLETED.getValue() && file.isFile() ? file : null;
    }

    /**
     * Stops and removes every download of the church's area (e.g. all episodes of a series).
     */
    public void deleteAllOfArea(@NonNull String churchId, @NonNull String areaId) {
        new Thread(() -> {
            for (DownloadItem item : getDao().getAllByArea(churchId, areaId)) {
                delete(item);
            }
        }).start();
    }

    /**
     * Stops the item's download if it runs, and removes its file and its record.
     */
    public void delete(@NonNull DownloadItem item) {
        String key = key(item.getChurchId(), item.getUrl());
        cancelled.add(key);
        // after the downloads queued before: a running one notices the cancellation and removes
        // its partial file itself, a finished one is removed here
        executor.execute(() -> {
            cancelled.remove(key);
            if (!getLocalFile(item.getChurchId(), item.getUrl()).delete()) {
                Log.d(TAG, "delete() no file for " + item.getUrl());
            }
            getDao().delete(item);
        });
    }

    /**
     * Where the file of url is stored for the church: downloads/{churchId}/{hash of url}{extension}.
     */
    @NonNull
    public File getLocalFile(@NonNull String churchId, @NonNull String url) {
        String path = url.replaceFirst("[?#].*$", "");
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String extension = dot > slash ? path.substring(dot) : "";
        File dir = new File(new File(mApplication.getFilesDir(), DOWNLOADS_DIR), churchId);
        return new File(dir, Integer.toHexString(url.hashCode()) + extension);
    }

    @WorkerThread
    private void fetch(@NonNull DownloadItem item, @NonNull String key) {
        if (cancelled.remove(key)) return;
        File file = getLocalFile(item.getChurchId(), item.getUrl());
        Request request = new Request.Builder().url(item.getUrl()).build();
        try (Response response = HttpClientFactory.INSTANCE.getClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            item.setDownloadStatus(Status.DOWNLOADING.getValue());
            item.setSize(Math.max(body.contentLength(), 0));
            item.setDownloadedBytes(0);
            getDao().updateAll(item);
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long written = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.remove(key)) {
                        out.close();
                        file.delete();
                        return;
                    }
                    out.write(buffer, 0, n);
                    written += n;
                    if (written - reported >= PROGRESS_STEP) {
                        reported = written;
                        item.setDownloadedBytes(written);
                        getDao().updateAll(item);
                    }
                }
                item.setDownloadedBytes(written);
                if (item.getSize() == 0) item.setSize(written);
            }
            item.setDownloadStatus(Status.COMPLETED.getValue());
            getDao().updateAll(item);
        } catch (IOException e) {
            Log.w(TAG, "fetch() " + item.getUrl(), e);
            file.delete();
            if (cancelled.remove(key)) return;
            item.setDownloadStatus(Status.FAILED.getValue());
            getDao().updateAll(item);
        }
    }

    @NonNull
    private static String key(@NonNull String churchId, @NonNull String url) {
        return churchId + "|" + url;
    }

    @NonNull
    private DownloadItemDao getDao() {
        return mApplication.getDatabase().downloadItemDao();
    }
}
