package com.vallenor.library.model

import android.os.Bundle
import com.vallenor.library.LibApplication
import java.util.Date

/**
 * One photo of a photo album: its image and thumbnail URLs and its position in the album, which
 * opens it in the photo viewer.
 */
class Photo(
    override val church: Church,
    override var areaId: String?,
    val index: Int
) : Entry {

    override val id: String = index.toString()

    override val title: String?
        get() = null

    override val statLogParamters: MutableMap<String, String> = HashMap()

    override val summary: String?
        get() = null

    override var imageURL: String? = null

    var thumbnailURL: String? = null

    override val videoURL: String?
        get() = null

    override val date: Date?
        get() = null

    override fun getArguments(): Bundle {
        val bundle = Bundle()
        bundle.putString(LibApplication.XTRA_CHURCH_ID, church.id)
        bundle.putString(LibApplication.XTRA_AREA_ID, areaId)
        bundle.putInt(LibApplication.XTRA_ENTRY_INDEX, index)
        return bundle
    }

    override fun hasImageURL(): Boolean = !imageURL.isNullOrBlank()

    override fun hasVideoURL(): Boolean = false
}
