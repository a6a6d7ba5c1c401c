/*
 * Shows a chat image in a zoomable PhotoView that stays hidden behind a spinner while the image
 * loads. onCreate reads the URL, title and source from intent extras, which showImage fills from a
 * ChatMessage. A "giphy" source loads an animated GIF and shows the giphy logo; any other source
 * loads a plain drawable. Both paths use the same target logic: the spinner is shown on start, and
 * on success the drawable is set and then revealed after a short timer. The download button and
 * emoji row reuse the same URL and extras.
 */
package com.vallenor.library.features.common.chats.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.vallenor.library.ImageViewerActivity
import com.vallenor.library.R
import com.vallenor.library.databinding.ActivityChatImageViewerBinding
import com.vallenor.library.features.common.chats.ChatDownloadUtil
import com.vallenor.library.features.thub.THubManager
import com.vallenor.library.model.ChatMessage
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.button.MaterialButton

class ChatImageViewerActivity : ImageViewerActivity() {
    /**
     * This stays null until onCreate inflates the layout, so binding, and with it
     * displayProgressBar and setChurchUI, throws if used before that.
     */
    private var _binding: ActivityChatImageViewerBinding? = null
    private val binding: ActivityChatImageViewerBinding
        get() = _binding!!
    private var downloadButton: MaterialButton? = null

    /**
     * The spinner's root and its message are switched together so the text never shows without the
     * spinner.
     */
    fun displayProgressBar(display: Boolean) {
        binding.waitSpinnerProgressBar.root.visibility = if (display) View.VISIBLE else View.GONE
        binding.waitSpinnerProgressBar.progressMessage.visibility =
            if (display) View.VISIBLE else View.GONE
    }

    /**
     * The lint warning is suppressed because the base class's two-argument onCreate overload is
     * called instead of the one-argument one.
     */
    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, true)
        _binding = ActivityChatImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpIndicator()

        val mPhotoView: PhotoView = findViewById<View>(R.id.image) as PhotoView
        mPhotoView.setOnPhotoTapListener(mOnPhotoTapListener)
        mPhotoView.setOnOutsidePhotoTapListener(mOnOutsidePhotoTapListener)
        // The view starts hidden; the target callbacks never apply their placeholder drawable, so
        // the spinner is all the user sees until the timer reveals the image.
        mPhotoView.visibility = View.GONE
        binding.waitSpinnerProgressBar.progressMessage.text = getString(R.string.loading)

        setTitle(intent.getStringExtra("com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_TITLE"))
        // A missing URL extra throws here, at startup.
        val imageUrl = intent.getStringExtra("com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_URL")!!
        val source = intent.getStringExtra(XTRA_CHAT_IMAGE_SOURCE)

        // Comparing the literal to source is null-safe, so a missing source extra takes the
        // non-GIF path.
        if ("giphy" == source) {
            binding.giphyLogo.visibility = View.VISIBLE
            // asGif only delivers GifDrawable results, so this request and its CustomTarget are
            // typed on GIFs, unlike the Drawable target below.
            Glide.with(this)
                .asGif()
                .load(imageUrl)
                .placeholder(ColorDrawable(Color.GRAY))
                .transition(withCrossFade(250))
                .error(ColorDrawable(Color.GRAY))
                .into(object : CustomTarget<GifDrawable>() {
                    override fun onResourceReady(
                        resource: GifDrawable,
                        transition: Transition<in GifDrawable>?
                    ) {
                        mPhotoView.setImageDrawable(resource)
                        // Reveal the image and hide the spinner once the timer finishes
                        val timer = object : CountDownTimer(100, 100) {
                            // The interval equals the 100 ms total, so only onFinish does work; it
                            // runs after about 100 ms on the thread that started the timer.
                            override fun onTick(millisUntilFinished: Long) {}

                            override fun onFinish() {
                                mPhotoView.visibility = View.VISIBLE
                                displayProgressBar(false)
                            }
                        }
                        timer.start()
                    }

                    // Nothing is released here, and the PhotoView keeps the last drawable it was
                    // given.
                    override fun onLoadCleared(placeholder: Drawable?) {}


                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        mPhotoView.setImageDrawable(ColorDrawable(Color.GRAY))
                        displayProgressBar(false)
                    }

                    // Each load start shows the spinner again; the placeholder argument is not
                    // applied to the view.
                    override fun onLoadStarted(placeholder: Drawable?) {
                        super.onLoadStarted(placeholder)
                        displayProgressBar(true)
                    }
                })
        } else {
            binding.giphyLogo.visibility = View.GONE
            // This authenticated request is used only as the error fallback of the load below. The
            // plain URL is tried first, and only if it fails is the image fetched again, with the
            // bearer token, read when this line runs, only when the URL is on the app's server.
            val authenticatedRequest = Glide.with(this).load(
                GlideUrl(
                    imageUrl,
                    LazyHeaders.Builder()
                        .apply { if (ChatDownloadUtil.isServerUrl(this@ChatImageViewerActivity, imageUrl)) addHeader("Authorization", THubManager.bearerToken) }
                        .build()
                )
            ).placeholder(ColorDrawable(Color.GRAY)).transition(withCrossFade(250))
                .error(ColorDrawable(Color.GRAY))
            // Glide starts the error request only when this unauthenticated load fails, and it
            // delivers into the same target. For example, if a server URL rejects the plain
            // request, the token-bearing retry runs, and onLoadFailed below fires only if that
            // retry fails too.
            Glide.with(this).load(imageUrl).placeholder(ColorDrawable(Color.GRAY))
                .transition(withCrossFade(250)).error(authenticatedRequest).into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        mPhotoView.setImageDrawable(resource)
                        // Reveal the image and hide the spinner once the timer finishes
                        val timer = object : CountDownTimer(100, 100) {
                            override fun onTick(millisUntilFinished: Long) {}

                            override fun onFinish() {
                                mPhotoView.visibility = View.VISIBLE
                                displayProgressBar(false)
                            }
                        }
                        timer.start()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        mPhotoView.setImageDrawable(ColorDrawable(Color.GRAY))
                        displayProgressBar(false)
                    }

                    override fun onLoadStarted(placeholder: Drawable?) {
                        super.onLoadStarted(placeholder)
                        displayProgressBar(true)
                    }
                })
        }

        // The cast is nullable, so a layout without the button just leaves the download action
        // unwired.
        downloadButton = findViewById<View>(R.id.downloadButton) as MaterialButton?
        downloadButton?.setOnClickListener {
            // The download always uses the plain image URL, whatever the source.
            ChatDownloadUtil.downloadFile(this@ChatImageViewerActivity, imageUrl)
        }

        // This cast is non-null, so the layout must contain emoji_container.
        val emojiContainer = findViewById<View>(R.id.emoji_container) as LinearLayout
        // The extras cannot be null here, because the URL extra was already read from them.
        ChatVideoPlayerActivity.Companion.showMessageEmojis(this, emojiContainer, intent.extras!!)
    }

    /**
     * The spinner theming goes through binding, so this only works after onCreate has inflated the
     * layout.
     */
    override fun setChurchUI() {
        super.setChurchUI()
        binding.waitSpinnerProgressBar.root.let { themeHelper.setProgressBarTheme(it) }
    }

    companion object {
        private val TAG: String = ChatImageViewerActivity::class.java.simpleName
        private const val DEBUG = false

        /**
         * Its value selects the load path in onCreate: "giphy" means a GIF load, and anything
         * else, including a missing value, means a plain drawable load.
         */
        const val XTRA_CHAT_IMAGE_SOURCE: String = "ChatImageViewerActivity.XTRA_CHAT_IMAGE_SOURCE"

        /**
         * Only the first media entry is used. An empty media list makes first() throw
         * NoSuchElementException, and null media gives a null URL, which then fails the URL
         * assertion in onCreate.
         */
        fun showImage(activity: Activity, message: ChatMessage) {
            val intent = Intent(activity, ChatImageViewerActivity::class.java)
            ChatVideoPlayerActivity.Companion.putMessageExtra(intent, message)
            intent.putExtra("com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_URL", message.media?.first()?.url)
            intent.putExtra("com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_TITLE", message.text)
            intent.putExtra(XTRA_CHAT_IMAGE_SOURCE, message.media?.first()?.source)
            activity.startActivity(intent)
        }
    }
}
