/*
 * Shows one chat's mute choices as radio buttons and a mentions checkbox, loads that chat's stored
 * ChatSettings row off the main thread, and writes each change straight back. The chat is found by
 * the id given to newInstance among the loaded chats of the church's chats area. When the area has
 * no such chat, the method returns before any options are added. The listeners are set only after
 * the stored row is shown, so the initial check does not save. Each save writes the row through
 * the DAO and then updates the chat's notification subscription, in that order, on the IO
 * dispatcher.
 */
package com.vallenor.library.features.common.chats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.GroupsChatsArea
import com.vallenor.library.features.common.chats.db.ChatSettings
import com.vallenor.library.features.groupchats.ChatsListViewModel
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The notification settings of a chat: mute for one of the periods of muteTimesInSecondsRanges,
 * or for ever, and whether mentions still notify.
 */
class ChatNotificationSettingsFragment : Fragment() {

    /**
     * Set once the stored row is loaded; save changes this same object, so each change builds on
     * the one before.
     */
    private var settings: ChatSettings? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat_notification_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val church = (requireActivity() as LibAbstractActivity<*>).church!!
        val chatId = requireArguments().getString(ARG_CHAT_ID)!!
        val chat = ChatsListViewModel.chatsAreaOf(church).getChat(chatId) ?: return
        val group = view.findViewById<RadioGroup>(R.id.chat_settings_mute)!!
        val mentions = view.findViewById<CheckBox>(R.id.chat_settings_mentions)!!
        // Options: not muted, each mute period past the leading 0, then for ever (-1)
        val mutedForOptions = muteTimesInSecondsRanges.drop(1).map { it.toInt() }.let { listOf(0) + it + listOf(-1) }
        // Labels pair by index with mutedForOptions (0, 3600, 28800, 86400, 604800, -1), and each
        // button's tag holds its seconds; the array must not have more than those six entries, or
        // mutedForOptions[i] throws.
        resources.getStringArray(R.array.chat_settings_mute_options).forEachIndexed { i, label ->
            group.addView(RadioButton(requireContext()).apply { id = View.generateViewId(); text = label; tag = mutedForOptions[i] })
        }
        val dao = (requireActivity().application as LibApplication).database.chatSettingsDao()

        viewLifecycleOwner.lifecycleScope.launch {
            val stored = withContext(Dispatchers.IO) {
                // Reads every row of the chat's client and picks this chat's row; a chat with no
                // row gets a not-muted default without mentions, which is stored only at the first
                // change.
                dao.loadByClient(chat.clientType).firstOrNull { it.chatId == chat.id }
            } ?: ChatSettings(chat.clientType, chat.id, church.requireOrganizationId(), church.id, 0, null, false)
            settings = stored
            // A stored 86400 selects index 3; a value matching no option, such as 7200, selects
            // the first button, not muted.
            val index = mutedForOptions.indexOf(stored.mutedFor).takeIf { it >= 0 } ?: 0
            group.check(group.getChildAt(index).id)
            mentions.isChecked = stored.allowMentions
            // mutedUntil is recomputed from now on every save, including a mentions toggle:
            // choosing 3600 at 09:00 gives 10:00, while 0 and -1 leave it null.
            val save = {
                val current = settings!!
                val mutedFor = group.findViewById<View>(group.checkedRadioButtonId)!!.tag as Int
                current.mutedFor = mutedFor
                current.mutedUntil = if (mutedFor > 0) ZonedDateTime.now().plusSeconds(mutedFor.toLong()) else null
                current.allowMentions = mentions.isChecked
                lifecycleScope.launch(Dispatchers.IO) {
                    // Launched in the fragment's scope, not the view's, so a save started as the
                    // view goes away still finishes while the fragment lives.
                    dao.insertAll(current)
                    ChatsNotificationUtils.updateSubscription(church, chat, current)
                }
            }
            // A change to either control saves the whole row.
            group.setOnCheckedChangeListener { _, _ -> save() }
            mentions.setOnCheckedChangeListener { _, _ -> save() }
        }
    }

    companion object {
        private const val ARG_CHAT_ID = "ChatNotificationSettingsFragment.CHAT_ID"

        /**
         * The mute periods offered, in seconds, shortest first: 1 hour, 8 hours, 1 day, 1 week.
         * The leading 0 is the lower bound that lets a remaining mute time be matched to the
         * period it was chosen from.
         */
        val muteTimesInSecondsRanges: List<Long> = listOf(0L, 3600L, 8 * 3600L, 24 * 3600L, 7 * 24 * 3600L)

        fun newInstance(chatId: String) = ChatNotificationSettingsFragment().apply {
            arguments = Bundle().apply { putString(ARG_CHAT_ID, chatId) }
        }
    }
}
