package com.vallenor.library.media

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.R

/**
 * Shows a Vimeo, Facebook or YouTube video in a WebView, through the HTML5 embed player URL that
 * Media.getHTML5PlayerUrl builds (an embed URL given here stays as it is).
 *
 * As a preview (embedded in a detail page) the embed player's own full screen button hands the
 * video to the activity, which opens VideoPlayerActivity. Otherwise the player's full screen view
 * covers this fragment, and playback may start without a tap.
 */
class HTML5VideoFragment : Fragment() {
    private var videoUrl: String? = null
    private var seekTo = 0
    private var isPreview = false
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        videoUrl = args.getString(VIDEO_URL)
        seekTo = args.getInt(VIDEO_SEEK_TO)
        isPreview = args.getBoolean(IS_PREVIEW)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.mediaplayer_html5, container, false) as FrameLayout
        val webView = view.findViewById<WebView>(R.id.html5_webview)!!

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = isPreview
        // Links inside the player stay in this WebView.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            private var customView: View? = null

            override fun onShowCustomView(customView: View, callback: CustomViewCallback) {
                if (isPreview) {
                    callback.onCustomViewHidden()
                    openFullscreen()
                } else {
                    this.customView = customView
                    view.addView(
                        customView,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    webView.visibility = View.GONE
                }
            }

            override fun onHideCustomView() {
                customView?.let { view.removeView(it) }
                customView = null
                webView.visibility = View.VISIBLE
            }
        }

        val playerUrl = startAt(Media.getHTML5PlayerUrl(videoUrl)!!, seekTo)
        if (DEBUG) Log.d(TAG, "onCreateView() videoUrl: $videoUrl, playerUrl: $playerUrl")
        webView.loadUrl(playerUrl)
        this.webView = webView
        return view
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    private fun openFullscreen() {
        val media = Media()
        media.type = Media.TYPE.MEDIA_TYPE_STREAMING_VIDEO
        media.url = videoUrl
        (requireActivity() as LibAbstractActivity<*>).playVideo(object : Media.MediaProvider {
            override fun getMedia(): Media = media
            override fun getMediaArguments(): Bundle = Bundle()
        })
    }

    companion object {
        private const val DEBUG = false
        private val TAG = HTML5VideoFragment::class.java.simpleName

        private const val VIDEO_URL = "HTML5VideoFragment.VIDEO_URL"
        private const val VIDEO_SEEK_TO = "HTML5VideoFragment.VIDEO_SEEK_TO"
        private const val IS_PREVIEW = "HTML5VideoFragment.IS_PREVIEW"

        /**
         * Adds the start second to an embed player URL: "#t=Ns" for Vimeo, the "start" query
         * parameter for YouTube and "t" for Facebook. Zero or less leaves the URL unchanged.
         */
        private fun startAt(playerUrl: String, seconds: Int): String {
            if (seconds <= 0) return playerUrl
            if (Media.isVimeoVideo(playerUrl)) return "$playerUrl#t=${seconds}s"
            val separator = if (playerUrl.contains('?')) "&" else "?"
            val parameter = if (Media.isYoutubeVideo(playerUrl)) "start" else "t"
            return "$playerUrl$separator$parameter=$seconds"
        }

        fun newInstance(url: String, seekTo: Int, isPreview: Boolean): HTML5VideoFragment {
            val fragment = HTML5VideoFragment()
            val args = Bundle()
            args.putString(VIDEO_URL, url)
            args.putInt(VIDEO_SEEK_TO, seekTo)
            args.putBoolean(IS_PREVIEW, isPreview)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(url: String, isPreview: Boolean): HTML5VideoFragment {
            return newInstance(url, 0, isPreview)
        }
    }
}
