package com.vallenor.library.model

/**
 * When a people group meets, as the groups API gives it (e.g. "Tuesday", "19:30", "Weekly").
 */
class GroupMeeting(val day: String?, val time: String?, val frequency: String?) {

    /** "Weekly · Tuesday · 19:30" with the parts that are known; null when none is. */
    fun toDisplayString(): String? =
        listOfNotNull(frequency, day, time).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null }
}
