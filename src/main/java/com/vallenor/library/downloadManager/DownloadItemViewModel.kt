package com.vallenor.library.downloadManager

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.vallenor.library.LibApplication
import com.vallenor.library.downloadManager.db.DownloadItem
import com.vallenor.library.model.Church

/**
 * The downloaded media of the screens that show download buttons.
 */
class DownloadItemViewModel(application: Application) : AndroidViewModel(application) {

    // the app's instance (a view model factory may keep an earlier application, as between tests)
    private val app: LibApplication
        get() = LibApplication.getInstance()

    /**
     * The download record of url in the church (null while there is none), sent again whenever it
     * changes.
     */
    fun getDownloadItem(churchId: String, url: String): LiveData<DownloadItem?> {
        return app.database.downloadItemDao().getDistinctByUrl(churchId, url)
    }

    /**
     * The church's ten most recently played items (newest first), sent again whenever they change.
     */
    fun getLastPlayedDownloadItems(churchId: String): LiveData<List<DownloadItem>> {
        return lastPlayed.getOrPut(churchId) { app.database.downloadItemDao().loadLastPlayedItems(churchId) }
    }

    /** One list a church, so its latest value can be read again. */
    private val lastPlayed = HashMap<String, LiveData<List<DownloadItem>>>()

    /**
     * Every download record of the church, sent again whenever one changes.
     */
    fun getDownloadItems(churchId: String): LiveData<List<DownloadItem>> {
        return app.database.downloadItemDao().loadAllByChurch(churchId)
    }

    /**
     * Stops and removes every download of the church's area (e.g. all episodes of a series).
     */
    fun deleteDownloadItemsFromArea(church: Church, areaId: String) {
        app.downloadManager.deleteAllOfArea(church.id, areaId)
    }

    /**
     * Stops and removes the download of item, one of the area's downloads in the church.
     */
    fun deleteDownloadItemsFromArea(church: Church, areaId: String?, item: DownloadItem) {
        app.downloadManager.delete(item)
    }
}
