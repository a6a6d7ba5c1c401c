/*
 * Runs one group chat room on screen. A GroupChatRoomViewModel, fetched from the activity under
 * "chatroom-" plus the chat id over the church's shared chats area, supplies the chat, messages,
 * typing text and errors as LiveData; sending, reactions, hiding, deleting and drafts go through
 * it. The first non-null chat starts the room once: message load, blocked users, realtime
 * connection and channel subscription. Messages are sorted oldest first and scrolled to the end,
 * and reaching the top requests the earlier page. On pause, typing stops and the input is saved as
 * the room's draft.
 */
package com.vallenor.library.features.groupchats

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.common.SharedBlockedUsersViewModel
import com.vallenor.library.features.common.chats.AppsChatsRepository
import com.vallenor.library.features.common.chats.ChatNotificationSettingsFragment
import com.vallenor.library.features.common.chats.ChatsNotificationUtils
import com.vallenor.library.features.common.chats.media.ChatImageViewerActivity
import com.vallenor.library.features.common.chats.media.ChatVideoPlayerActivity
import com.vallenor.library.features.peoplegroups.GroupEventAction
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.CHATMESSAGE_TYPE
import com.vallenor.library.model.Chat
import com.vallenor.library.model.ChatMessage
import com.vallenor.library.model.ChatMessageMedia
import com.vallenor.library.viewmodel.ChurchDependantViewModelFactory
import java.time.ZonedDateTime

/**
 * The room of a group chat: its messages oldest first (earlier pages load when scrolled to the
 * top), who is typing, the message box with mentions ("@" and a member's first name) and one
 * attachment, and per message the actions react, delete (own), hide / unhide and block /
 * unblock its author. The unsent text is kept as the room's draft.
 */
class GroupChatRoomFragment : Fragment() {

    /**
     * Public getter, private setter; assigned in onViewCreated, so reading it before then throws.
     */
    lateinit var viewModel: GroupChatRoomViewModel
        private set
    private lateinit var blockedUsersViewModel: SharedBlockedUsersViewModel
    private lateinit var input: EditText
    private lateinit var attachmentView: TextView
    /**
     * The single pending attachment; changed through setAttachment so the attachment label stays
     * in step with it.
     */
    private var attachment: ChatMessageMedia? = null
    /**
     * Lives on the fragment rather than on the view, so a recreated view does not run the start
     * sequence again.
     */
    private var started = false
    /**
     * Set when an older page is requested and cleared by the next messages emission, so the scroll
     * listener asks for one page at a time.
     */
    private var olderPageLoading = false

    /**
     * Registered at construction, as the Activity Result API requires; a cancelled pick gives a
     * null uri and does nothing, otherwise the uploaded media becomes the attachment.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadMedia(it) { media -> setAttachment(media) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_groupchat_room, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as LibAbstractActivity<*>
        val church = activity.church!!
        val app = activity.application as LibApplication
        val chatId = requireArguments().getString(ARG_CHAT_ID)!!
        // Optional: when present the room opens around that time instead of at the latest
        // messages.
        val openAt = requireArguments().getSerializable(ARG_MESSAGE_CREATED_AT) as ZonedDateTime?
        viewModel = ViewModelProvider(activity, GroupChatRoomViewModel.Factory(app, ChatsListViewModel.chatsAreaOf(church), chatId))
            .get("chatroom-$chatId", GroupChatRoomViewModel::class.java)
        // Same activity-scoped instance as other fragments using the church-dependant factory; it
        // carries the block and unblock actions offered in showActions.
        blockedUsersViewModel = ViewModelProvider(activity, ChurchDependantViewModelFactory(app, church))
            .get(SharedBlockedUsersViewModel::class.java)

        input = view.findViewById<EditText>(R.id.chat_input)!!
        attachmentView = view.findViewById<TextView>(R.id.chat_attachment)!!
        val typing = view.findViewById<TextView>(R.id.chat_typing)!!
        val list = view.findViewById<RecyclerView>(R.id.chat_messages)!!
        val adapter = MessagesAdapter { message -> showActions(message) }
        list.adapter = adapter

        // Restores a saved draft before any observer runs; only the draft's first media item
        // becomes the attachment.
        viewModel.draftedMessage.value?.let { draft ->
            input.setText(draft.text)
            draft.media?.firstOrNull()?.let { setAttachment(it) }
        }

        viewModel.chat.observe(viewLifecycleOwner) { chat ->
            if (chat == null || started) return@observe
            // The chat LiveData can emit again, and this flag keeps loading, reconnecting and
            // subscribing to a single run.
            started = true
            activity.title = chat.title
            if (openAt != null) viewModel.loadMessagesAround(openAt) else viewModel.loadLatestMessages()
            blockedUsersViewModel.retreiveBlockedUsers()
            viewModel.reconnectPusher(THubManager.user, church)
            viewModel.subscribeToChannel()
            // Only when resumed: if the chat arrives before onResume, onResume marks it current
            // instead.
            if (isResumed) ChatsNotificationUtils.setCurrentChat(chat)
        }
        viewModel.messages.observe(viewLifecycleOwner) { messages ->
            val sorted = messages.sortedBy { it.createdAt.toInstant() }
            // Sorting by instant orders messages by real time whatever their zone offset; the
            // oldest comes first, which oldest() relies on.
            adapter.submit(sorted)
            olderPageLoading = false
            // Every update jumps to the newest message, also after an older page has loaded.
            if (sorted.isNotEmpty()) list.scrollToPosition(sorted.size - 1)
            markRead(sorted)
        }
        viewModel.activityMessage.observe(viewLifecycleOwner) { typing.text = it }
        viewModel.error.observe(viewLifecycleOwner) { error ->
            Toast.makeText(requireContext(), error.message ?: error.reason, Toast.LENGTH_LONG).show()
        }

        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // At the top: the page before the oldest message shown
                if (dy < 0 && !recyclerView.canScrollVertically(-1) && !olderPageLoading) {
                    // With no messages shown nothing is requested and the flag stays clear.
                    adapter.oldest()?.let {
                        olderPageLoading = true
                        // Requests from the oldest shown message's time; the flag is cleared when
                        // the messages LiveData next emits.
                        viewModel.loadMessagesAt(it.createdAt)
                    }
                }
            }
        })
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every change leaving text calls startTyping; emptying the box calls stopTyping.
                if (s.isNullOrEmpty()) viewModel.stopTyping() else viewModel.startTyping()
            }
        })
        // Any MIME type may be picked.
        view.findViewById<View>(R.id.chat_attach)!!.setOnClickListener { pickMedia.launch("*/*") }
        view.findViewById<View>(R.id.chat_send)!!.setOnClickListener { send() }
    }

    fun send() {
        // Without a loaded chat the tap is ignored; the text is trimmed, so whitespace alone with
        // no attachment sends nothing.
        val chat = viewModel.chat.value ?: return
        val text = input.text.toString().trim()
        if (text.isEmpty() && attachment == null) return
        // A member is mentioned when the text contains "@" and their non-blank first name: with a
        // member named Anna, "Thanks @Anna" adds her peopleUserId. No match passes null instead of
        // an empty list.
        val mentions = chat.members.filter { member ->
            !member.firstName.isNullOrBlank() && text.contains("@" + member.firstName)
        }.map { it.peopleUserId }
        viewModel.sendMessage(text, attachment, mentions.ifEmpty { null }) { sent ->
            if (sent) {
                // Input, attachment and draft are cleared only after a successful send, so a
                // failed send keeps what was typed.
                input.setText("")
                setAttachment(null)
                viewModel.clearDraftedMessage()
                viewModel.stopTyping()
            }
        }
    }

    fun setAttachment(media: ChatMessageMedia?) {
        attachment = media
        // A null media hides the label and clears its text.
        attachmentView.visibility = if (media == null) View.GONE else View.VISIBLE
        attachmentView.text = media?.let { getString(R.string.chat_attachment_ready, it.type) }
    }

    /** The newest message shown is the last read one. */
    private fun markRead(messages: List<ChatMessage>) {
        val chat = viewModel.chat.value ?: return
        // Messages with an empty id, like the one saveDraft builds, are skipped; an empty list
        // does nothing.
        val newest = messages.lastOrNull { it.id.isNotEmpty() } ?: return
        val lastRead = chat.lastReadMessageReadAt
        // Reported only while resumed, and only when the newest message is later than the chat's
        // last read time or no such time is known.
        if (isResumed && (lastRead == null || newest.createdAt.isAfter(lastRead))) {
            viewModel.updateLastReadMessage(newest)
        }
    }

    private fun showActions(message: ChatMessage) {
        val chat = viewModel.chat.value ?: return
        val me = THubManager.user
        // Own message means authorId equals the signed-in user's peopleUserId; a null author or no
        // signed-in user is never counted as own.
        val mine = message.authorId != null && message.authorId == me?.peopleUserId
        // Blocked state is read from the repository's shared list of blocked THub user ids.
        val blocked = AppsChatsRepository.blockedUsers.value.orEmpty().contains(message.thubUserId)
        // Each entry pairs a label with its action and the dialog index picks the pair, so labels
        // and actions stay in one order; react, hide or unhide, and notifications are always
        // offered.
        val actions = mutableListOf<Pair<Int, () -> Unit>>()
        actions.add(R.string.chat_action_react to { viewModel.sendReactionToMessage(message, REACTION) })
        if (mine) {
            actions.add(R.string.chat_action_delete to { viewModel.deleteMessage(message) })
        }
        if (message.isHidden) {
            actions.add(R.string.chat_action_unhide to { viewModel.unhideMessage(message) })
        } else {
            actions.add(R.string.chat_action_hide to { viewModel.hideMessage(message) })
        }
        val orgId = chat.church.organizationId
        val author = message.thubUserId
        // Block or unblock is offered only for others' messages and needs both the church's
        // organization id and the author's THub id.
        if (!mine && orgId != null && author != null) {
            if (blocked) {
                actions.add(R.string.chat_action_unblock to { blockedUsersViewModel.unblockUser(orgId, author) })
            } else {
                actions.add(R.string.chat_action_block to { blockedUsersViewModel.blockUser(orgId, author) })
            }
        }
        actions.add(R.string.chat_action_notifications to { showNotificationSettings(chat) })
        AlertDialog.Builder(requireContext())
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun showNotificationSettings(chat: Chat) {
        // Replaces the content of the container whose id this fragment carries; back returns to
        // the room.
        parentFragmentManager.beginTransaction()
            .replace(id, ChatNotificationSettingsFragment.newInstance(chat.id))
            .addToBackStack(null)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        viewModel.chat.value?.let { ChatsNotificationUtils.setCurrentChat(it) }
    }

    override fun onPause() {
        // Current chat, typing state and draft are settled before super.onPause runs.
        ChatsNotificationUtils.clearCurrentChat(viewModel.chat.value)
        viewModel.stopTyping()
        saveDraft()
        super.onPause()
    }

    private fun saveDraft() {
        val chat = viewModel.chat.value ?: return
        val text = input.text.toString()
        // Blank text with no attachment clears the draft instead of saving it; otherwise the
        // untrimmed text is kept.
        if (text.isBlank() && attachment == null) {
            viewModel.clearDraftedMessage()
            return
        }
        val me = THubManager.user
        // The draft is a ChatMessage with an empty id, TEXT type, the signed-in user's ids and the
        // current time.
        viewModel.postDraftedMessage(ChatMessage("", chat, CHATMESSAGE_TYPE.TEXT, me?.peopleUserId, me?.tHubUserId,
            null, null, ZonedDateTime.now(), null, text, null, emptyList(), attachment?.let { listOf(it) }))
    }

    private class MessagesAdapter(private val onLongClick: (ChatMessage) -> Unit) : RecyclerView.Adapter<MessagesAdapter.Holder>() {
        private var messages: List<ChatMessage> = emptyList()

        fun submit(newMessages: List<ChatMessage>) {
            messages = newMessages
            notifyDataSetChanged()
        }

        /**
         * The submitted list is sorted oldest first, so its first item is the oldest shown.
         */
        fun oldest(): ChatMessage? = messages.firstOrNull()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val author: TextView = view.findViewById<TextView>(R.id.message_author)!!
            val text: TextView = view.findViewById<TextView>(R.id.message_text)!!
            val media: ImageView = view.findViewById<ImageView>(R.id.message_media)!!
            val reactions: TextView = view.findViewById<TextView>(R.id.message_reactions)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_chatmessage, parent, false))

        override fun getItemCount() = messages.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = messages[position]
            val context = holder.itemView.context
            // Author names are looked up in the chat's member list; no authorId gives an empty
            // name.
            val authorName = message.authorId?.let { message.chat.getMember(it).fullName }.orEmpty()
            holder.author.text = authorName
            // Blocked messages show a fixed text, event messages show left or joined with the
            // acting member's name, others their own text or nothing when null.
            holder.text.text = when (message.msgType) {
                CHATMESSAGE_TYPE.BLOCKED_TEXT -> context.getString(R.string.chat_message_blocked)
                CHATMESSAGE_TYPE.EVENT -> context.getString(
                    if (message.event?.action == GroupEventAction.LEAVE) R.string.chat_event_left else R.string.chat_event_joined,
                    message.event?.actionBy?.peopleUserId?.let { message.chat.getMember(it).fullName }.orEmpty())
                else -> message.text.orEmpty()
            }
            // Only the first media of a TEXT message is shown; other types hide the image.
            val media = message.media?.firstOrNull()?.takeIf { message.msgType == CHATMESSAGE_TYPE.TEXT }
            holder.media.visibility = if (media == null) View.GONE else View.VISIBLE
            holder.media.contentDescription = media?.url
            if (media != null) {
                // Loads the thumbnail when there is one, else the full media url.
                Glide.with(holder.media).load(media.thumbnail?.url ?: media.url).into(holder.media)
                holder.media.setOnClickListener {
                    val activity = context as Activity
                    // A type starting with "video/" opens the player and anything else the image
                    // viewer; the row's context is cast to Activity.
                    if (media.type.startsWith("video/")) ChatVideoPlayerActivity.showVideo(activity, message)
                    else ChatImageViewerActivity.showImage(activity, message)
                }
            }
            // One reaction with emoji 👍 and count 3 shows "👍 3"; several are joined by spaces.
            holder.reactions.text = message.reactions.joinToString(" ") { "${it.emoji} ${it.count}" }
            // Returning true consumes the long press.
            holder.itemView.setOnLongClickListener { onLongClick(message); true }
        }
    }

    companion object {
        const val ARG_CHAT_ID = "GroupChatRoomFragment.CHAT_ID"
        const val ARG_MESSAGE_CREATED_AT = "GroupChatRoomFragment.MESSAGE_CREATED_AT"
        /**
         * The only reaction the react action sends.
         */
        const val REACTION = "👍"

        /**
         * A null time is stored as null, and the room then opens at the latest messages.
         */
        fun newInstance(chatId: String, messageCreatedAt: ZonedDateTime?) = GroupChatRoomFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CHAT_ID, chatId)
                putSerializable(ARG_MESSAGE_CREATED_AT, messageCreatedAt)
            }
        }
    }
}
