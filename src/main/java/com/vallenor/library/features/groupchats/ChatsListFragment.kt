/*
 * Shows the group chats of the activity's church in a list whose rows show the title, the last
 * message text and the unread count; a tap opens the chat through the host ChatsActivity. Chats
 * come from ChatsListViewModel's LiveData. On each emission the list is refilled, the empty text
 * toggled, every chat registered for notifications with its open-chat intent, and the notification
 * subscriptions synced. Nothing is observed or loaded while the user is not signed in to
 * THubManager.
 */
package com.vallenor.library.features.groupchats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.GroupsChatsArea
import com.vallenor.library.features.common.chats.ChatsActivity
import com.vallenor.library.features.common.chats.ChatsNotificationUtils
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.Chat
import com.vallenor.library.viewmodel.ChurchDependantViewModelFactory

/**
 * The user's group chats, newest message first; a chat opens its room. Each loaded chat is
 * registered for its notifications, and their mute settings are synced with the server.
 */
class ChatsListFragment : Fragment() {

    private lateinit var viewModel: ChatsListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_groupchats_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a LibAbstractActivity with a church already set; otherwise the cast or
        // the !! throws.
        val activity = requireActivity() as LibAbstractActivity<*>
        val church = activity.church!!
        val app = activity.application as LibApplication
        // Scoped to the activity, so the view model and its loaded chats outlive this view and are
        // the same instance for any fragment of that activity asking for it.
        viewModel = ViewModelProvider(activity, ChurchDependantViewModelFactory(app, church)).get(ChatsListViewModel::class.java)

        val list = view.findViewById<RecyclerView>(R.id.chats_list)!!
        val empty = view.findViewById<TextView>(R.id.chats_empty)!!
        // In a host that is not a ChatsActivity the tap does nothing; showChat gets null as its
        // second argument.
        val adapter = ChatsAdapter { chat -> (activity as? ChatsActivity)?.showChat(chat.id, null) }
        list.adapter = adapter
        // Signed out: the adapter stays empty, the empty view shows the sign-in text, and the
        // return skips both the observer and loadChats.
        if (!THubManager.isLoggedIn) {
            empty.setText(R.string.chats_not_signed_in)
            empty.visibility = View.VISIBLE
            return
        }
        viewModel.chats.observe(viewLifecycleOwner) { chats ->
            adapter.submit(chats)
            empty.visibility = if (chats.isEmpty()) View.VISIBLE else View.GONE
            // Registration runs for all chats on every emission, not only for chats that are new.
            chats.forEach { chat ->
                ChatsNotificationUtils.registerChat(chat, ChatsActivity.chatIntent(app, chat))
            }
            ChatsNotificationUtils.syncSubscriptions(church, GroupsChatsArea.CLIENT_TYPE, chats)
        }
        // Called after the observer is attached; the load runs on the IO dispatcher and its result
        // arrives through chats.
        viewModel.loadChats()
    }

    private class ChatsAdapter(private val onClick: (Chat) -> Unit) : RecyclerView.Adapter<ChatsAdapter.Holder>() {
        private var chats: List<Chat> = emptyList()

        fun submit(newChats: List<Chat>) {
            chats = newChats
            notifyDataSetChanged()
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById<TextView>(R.id.chat_title)!!
            val lastMessage: TextView = view.findViewById<TextView>(R.id.chat_last_message)!!
            val unread: TextView = view.findViewById<TextView>(R.id.chat_unread)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_groupchat, parent, false))

        override fun getItemCount() = chats.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val chat = chats[position]
            holder.title.text = chat.title
            holder.lastMessage.text = chat.lastMessage?.text.orEmpty()
            // A count of 0 leaves the badge text empty, while 3 shows "3".
            holder.unread.text = if (chat.unreadMessagesCount > 0) chat.unreadMessagesCount.toString() else ""
            holder.itemView.setOnClickListener { onClick(chat) }
        }
    }
}
