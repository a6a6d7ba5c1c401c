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

    private val app: LibApplication
        get() = getApplication()

    /**
     * The download record of url in the church (null while there is none), sent again whenever it
     * changes.
     */
    fun getDownloadItem(churchId: String, url: String): LiveData<DownloadItem?> {
        return app.database.downloadItemDao().getDistinctByUrl(churchId, url)
    }

    /**
     * Stops and removes the download of item, one of the area's downloads in the church.
     */
    fun deleteDownloadItemsFromArea(church: Church, areaId: String?, item: DownloadItem) {
        app.downloadManager.delete(item)
    }
}
