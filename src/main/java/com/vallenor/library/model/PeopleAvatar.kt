package com.vallenor.library.model

import android.graphics.Color
import com.vallenor.library.util.ColorUtil

/**
 * Someone shown with an avatar: an image when there is one, else initials on their colour.
 */
interface PeopleAvatar {
    val peopleUserId: String
    val fullName: String
    /** The avatar image URL; null or blank when there is none. */
    val avatar: String?
    val avatarColor: Int?
    val isOnline: Boolean

    /** Up to two letters: the first of the first and of the last word of the full name. */
    val nameInitials: String
        get() {
            val words = fullName.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            return when {
                words.isEmpty() -> ""
                words.size == 1 -> words[0].substring(0, 1).uppercase()
                else -> (words.first().substring(0, 1) + words.last().substring(0, 1)).uppercase()
            }
        }

    /** The colour the initials are written in: dark on light avatar colours, white on dark ones. */
    val complementatyAvatarColor: Int
        get() = avatarColor?.let { if (ColorUtil.isDarkColor(it)) Color.WHITE else Color.BLACK }
            ?: Color.BLACK
}
