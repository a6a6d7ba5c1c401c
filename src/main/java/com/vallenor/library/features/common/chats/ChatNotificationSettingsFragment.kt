package com.vallenor.library.features.common.chats

import androidx.fragment.app.Fragment

/**
 * The notification settings of a chat: mute for one of the periods of muteTimesInSecondsRanges,
 * or for ever, and whether mentions still notify.
 */
class ChatNotificationSettingsFragment : Fragment() {

    companion object {
        /**
         * The mute periods offered, in seconds, shortest first: 1 hour, 8 hours, 1 day, 1 week.
         * The leading 0 is the lower bound that lets a remaining mute time be matched to the
         * period it was chosen from.
         */
        val muteTimesInSecondsRanges: List<Long> = listOf(0L, 3600L, 8 * 3600L, 24 * 3600L, 7 * 24 * 3600L)
    }
}
