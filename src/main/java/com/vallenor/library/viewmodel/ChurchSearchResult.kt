package com.vallenor.library.viewmodel

import androidx.recyclerview.widget.DiffUtil
import org.json.JSONObject

/**
 * A church found by the church directory's search: its id (to open it), name and place, and its
 * distance in kilometres from the searching user when the search had a location.
 */
data class ChurchSearchResult(
    val id: String,
    val name: String,
    val city: String?,
    val state: String?,
    val distanceKm: Double?
) {
    /** "city, state", leaving out the parts that are missing. */
    val place: String
        get() = listOfNotNull(city, state).filter { it.isNotBlank() }.joinToString(", ")

    companion object {
        @JvmStatic
        fun fromJSON(json: JSONObject) = ChurchSearchResult(
            json.getString("id"),
            json.getString("name"),
            text(json, "city"),
            text(json, "state"),
            if (json.isNull("distance")) null else json.optDouble("distance")
        )

        private fun text(json: JSONObject, name: String): String? = if (json.isNull(name)) null else json.getString(name).ifBlank { null }

        @JvmField
        val DIFF = object : DiffUtil.ItemCallback<ChurchSearchResult>() {
            override fun areItemsTheSame(oldItem: ChurchSearchResult, newItem: ChurchSearchResult) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: ChurchSearchResult, newItem: ChurchSearchResult) = oldItem == newItem
        }
    }
}
