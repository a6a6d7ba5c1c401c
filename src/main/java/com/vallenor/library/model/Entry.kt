package com.vallenor.library.model

import android.os.Bundle
import java.util.Date

/**
 * One item of an area: a feed entry, a Bible book, a group, a chat. Java implementations supply
 * the getters (getChurch(), getId(), ...); Kotlin ones override the properties.
 */
interface Entry {

    val church: Church

    val id: String

    val title: String?

    /**
     * Extra parameters logged with this item by the statistics.
     */
    val statLogParamters: MutableMap<String, String>

    /**
     * The id of the area that holds this entry.
     */
    var areaId: String?

    val summary: String?

    val imageURL: String?

    val videoURL: String?

    val date: Date?

    /**
     * The extras that open this entry in its area (at least "com.vallenor.XTRA_ENTRY_ID").
     */
    fun getArguments(): Bundle?

    fun hasImageURL(): Boolean

    fun hasVideoURL(): Boolean
}
