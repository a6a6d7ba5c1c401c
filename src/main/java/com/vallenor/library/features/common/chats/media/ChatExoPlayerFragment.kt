/*
 * Plays a chat video in the inherited ExoPlayer fragment and adds close, download and emoji
 * controls on top of it. newInstance stores the caller's bundle as the fragment arguments, and
 * both buildDataSourceFactory and onCreateView read the video URL from that bundle under
 * "ExoPlayerFragment.VIDEO_URL". The bundle must therefore carry that key before the fragment is
 * shown. Playback goes through a cache data source over the download cache, which wraps a default
 * data source whose network requests use the HTTP factory built here.
 */
package com.vallenor.library.features.common.chats.media

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.features.common.chats.ChatDownloadUtil
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.media.ExoPlayerFragment
import com.vallenor.library.media.exoplayer.DemoUtil
import com.google.android.material.button.MaterialButton

@UnstableApi
class ChatExoPlayerFragment : ExoPlayerFragment() {
    companion object {
        /**
         * Callers must put the video URL in args, because the download click reads it with a
         * non-null assertion.
         */
        fun newInstance(args: Bundle): ChatExoPlayerFragment {
            val fragment = ChatExoPlayerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Requests of a video on the app's server carry the bearer token as an Authorization header,
     * and redirects keep to the protocol. The token is read once, when this factory is built, so a
     * later token change only reaches factories built afterwards.
     */
    override fun buildDataSourceFactory(): DataSource.Factory {
        val app = LibApplication.getInstance()
        val httpDataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
            // Set a custom authentication request header.
            .setUserAgent("Cl.Android")
            .setReadTimeoutMs(16000)
            .setConnectTimeoutMs(16000)
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(
                if (ChatDownloadUtil.isServerUrl(app, requireArguments().getString("ExoPlayerFragment.VIDEO_URL").orEmpty()))
                    mapOf("Authorization" to THubManager.bearerToken) else emptyMap())
        // DefaultDataSource.Factory sends http and https URIs to the HTTP factory above and
        // handles local URIs itself, so the Authorization header only reaches network requests.
        return DemoUtil.buildReadOnlyCacheDataSource(
            DefaultDataSource.Factory(app, httpDataSourceFactory),
            DemoUtil.getDownloadCache(context)
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.chat_mediaplayer_exoplayer
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val bundle = requireArguments()
        // The non-null assertion makes a null view from the base class fail here, before any
        // button lookup.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)!!

        val btnClose = rootView.findViewById<MaterialButton>(R.id.closeButton)!!
        // activity is null once the fragment is detached, and then the click does nothing.
        btnClose.setOnClickListener { activity?.finish() }

        val btnDownload = rootView.findViewById<MaterialButton>(R.id.downloadButton)!!
        // The cast requires the host to be a LibAbstractActivity; any other host throws
        // ClassCastException on the first click, not at creation.
        btnDownload.setOnClickListener {
            ChatDownloadUtil.downloadFile(
                requireActivity()
                        as LibAbstractActivity<*>,
                bundle.getString("ExoPlayerFragment.VIDEO_URL")!!
            )
        }

        val emojiContainer = rootView.findViewById<LinearLayout>(R.id.emoji_container)!!
        // The emoji row is built from the same arguments bundle, through the helper the image
        // viewer also uses.
        ChatVideoPlayerActivity.Companion.showMessageEmojis(
            requireActivity(),
            emojiContainer,
            bundle
        )
        return rootView
    }
}
