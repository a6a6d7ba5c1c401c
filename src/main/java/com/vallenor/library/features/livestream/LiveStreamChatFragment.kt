/*
 * Shows the chat of a live stream for the fragment's area. When an area is set and the view
 * exists, a LiveStreamViewModel keyed by the area id is wired once per view; each stream it emits
 * is stored, refreshes the menu and redraws the panels. showChat picks one of three panels from
 * the stream's chat URL and the username saved per church, and the username button saves a
 * non-empty name and redraws. The watch menu item plays the stored stream through the owner.
 */
package com.vallenor.library.features.livestream

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallenor.library.ChurchActivity
import com.vallenor.library.R
import com.vallenor.library.area.LiveStreamVideoArea
import com.vallenor.library.databinding.ChatJSBinding
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.LiveStream
import com.vallenor.library.util.NetworkState

/**
 * The screen of a live-stream area: the stream (LiveStreamViewModel) plays from the menu as a
 * video plays, and its chat is a web page (ChatJSBinding's WebView) opened under the username the
 * user chose for the church (the choose-a-username panel asks for it first); a stream without a
 * chat shows the no-chat panel.
 */
class LiveStreamChatFragment : AbstractFragment<LiveStreamVideoArea, ChurchActivity>() {

    private var binding: ChatJSBinding? = null
    private var viewModel: LiveStreamViewModel? = null
    private var liveStream: LiveStream? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ChatJSBinding.inflate(inflater, container, false)
        this.binding = binding
        // The spinner stays until a stream arrives or loading fails with no stream.
        binding.waitSpinnerProgressBar.root.visibility = View.VISIBLE
        binding.usernameIcon.typeface = Typeface.createFromAsset(inflater.context.assets, "fonts/FontAwesome.ttf")
        binding.setUsernameButton.setOnClickListener {
            val username = binding.username.text.toString().trim()
            val church = getChurch()
            if (username.isNotEmpty() && church != null) {
                // Saved per church: with church id 7 the key is PREFS_LIVESTREAM_CHAT_USERNAME_7.
                // Blank input or no church saves nothing.
                mApplication!!.settings.edit().putString(PREFS_USERNAME_PREFIX + church.id, username).apply()
                liveStream?.let { showChat(it) }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        // Clearing viewModel lets setArea wire the observers again for the next view; the provider
        // then returns the same view model for that area id.
        binding = null
        viewModel = null
        super.onDestroyView()
    }

    override fun setArea(newArea: LiveStreamVideoArea?) {
        super.setArea(newArea)
        val church = getChurch()
        // Skips without an area or church, when this view is already wired, or before the view
        // exists, since the observers use viewLifecycleOwner.
        if (newArea == null || church == null || viewModel != null || view == null) {
            return
        }
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LiveStreamViewModel(requireActivity().application, church, newArea.id) as T
        }
        // Keyed by area id, so each area gets its own view model in this fragment's store.
        val viewModel = ViewModelProvider(this, factory).get(newArea.id, LiveStreamViewModel::class.java)
        this.viewModel = viewModel
        viewModel.liveStream.observe(viewLifecycleOwner) { stream ->
            liveStream = stream
            owner?.invalidateOptionsMenu()
            showChat(stream)
        }
        viewModel.networkStatus.observe(viewLifecycleOwner) { status ->
            if (status == NetworkState.Status.FAILED && liveStream == null) {
                binding?.waitSpinnerProgressBar?.root?.visibility = View.GONE
                binding?.noChatPanel?.visibility = View.VISIBLE
                owner?.warningToast(R.string.livestream_not_available)
            }
        }
    }

    private fun showChat(stream: LiveStream) {
        // Returns when the view is gone or there is no church.
        val binding = binding ?: return
        val church = getChurch() ?: return
        val username = mApplication!!.settings.getString(PREFS_USERNAME_PREFIX + church.id, "").orEmpty()
        binding.waitSpinnerProgressBar.root.visibility = View.GONE
        // Exactly one panel is visible: a blank chat URL shows no-chat, a URL with no saved
        // username shows the username panel, and a URL with a username shows the chat.
        binding.noChatPanel.visibility = if (stream.chatURL.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.noUsernamePanel.visibility = if (!stream.chatURL.isNullOrBlank() && username.isEmpty()) View.VISIBLE else View.GONE
        binding.chatPanel.visibility = if (!stream.chatURL.isNullOrBlank() && username.isNotEmpty()) View.VISIBLE else View.GONE
        if (binding.chatPanel.visibility == View.VISIBLE) {
            binding.chatPanel.settings.javaScriptEnabled = true
            // The username becomes a query parameter, so "guest" adds username=guest to the chat
            // URL, encoded by Uri.Builder.
            binding.chatPanel.loadUrl(Uri.parse(stream.chatURL).buildUpon().appendQueryParameter("username", username).build().toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_livestream, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Disabled until a stream is loaded; the observer's invalidateOptionsMenu makes this run
        // again.
        menu.findItem(R.id.menu_livestream_watch)?.isEnabled = liveStream != null
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_livestream_watch) {
            liveStream?.let { owner?.playVideo(it) }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val PREFS_USERNAME_PREFIX = "PREFS_LIVESTREAM_CHAT_USERNAME_"

        @JvmStatic
        fun newInstance(args: Bundle?): LiveStreamChatFragment {
            val fragment = LiveStreamChatFragment()
            fragment.arguments = args
            // Without this the menu callbacks above are not called.
            fragment.setHasOptionsMenu(true)
            return fragment
        }
    }
}
