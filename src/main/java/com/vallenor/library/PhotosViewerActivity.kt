/*
 * Shows one photo album as a swipeable pager of zoomable images and hides the action bar a few
 * seconds after the last tap. When setArea receives the album, it loads the album on the IO
 * dispatcher if it is not loaded yet, then posts the starting index from the intent into
 * albumIndex. The observer registered in onCreate reacts to that value on the main thread: it sets
 * the title, installs a new pager adapter and jumps to the page. The adapter reads entries and
 * their count from mPhotoAlbumArea on every call, so it is created only once that field is set.
 * Taps on or around a photo show the action bar and restart the hide timer, and onPause cancels
 * the timer.
 */
package com.vallenor.library

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.area.PhotoAlbumArea
import com.vallenor.library.model.Photo
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotosViewerActivity : LibAbstractActivity<LibApplication>() {
    /**
     * A Handler built without a looper uses the looper of the thread that creates the activity, so
     * the hide runnable runs on that thread.
     */
    private val handler = Handler()
    private val actionBarHidder = Runnable {
        if (null != actionBar) {
            actionBar!!.hide()
        }
    }

    var mPhotoAlbumArea: PhotoAlbumArea? = null
    private var mViewPager: ViewPager2? = null

    /**
     * A value of -1 means no album is ready, and the observer ignores it; setArea replaces it from
     * a background thread through postValue.
     */
    var albumIndex = MutableLiveData(-1)
    private fun hideActionBarDelayed() {
        // Removing the pending hide first makes each call restart the full 3000 ms countdown
        // instead of queuing several hides.
        handler.removeCallbacks(actionBarHidder)
        handler.postDelayed(actionBarHidder, AUTO_HIDE_DELAY_MILLIS.toLong())
    }

    override fun onResume() {
        super.onResume()
        hideActionBarDelayed()
    }

    override fun onPause() {
        // Cancels the pending hide so it does not fire while the activity is paused.
        handler.removeCallbacks(actionBarHidder)
        super.onPause()
    }

    override fun shouldDisplayHomeUp(): Boolean {
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState, true)

        setContentView(R.layout.activity_photos_viewer)

        setUpIndicator()
        mViewPager = findViewById(R.id.panelpager)
        // Each index other than -1 rebuilds the adapter and moves to that page. For example, an
        // intent extra of 4 opens the fifth photo.
        albumIndex.observe(this) { index: Int? ->
            if (null != mPhotoAlbumArea && index != -1) {
                setTitle(mPhotoAlbumArea!!.title)
                // The adapter is created only after the album has loaded, because getItemCount and
                // bindView dereference mPhotoAlbumArea without a check.
                mViewPager!!.adapter = PhotosPagerAdapter(this)
                mViewPager!!.setCurrentItem(index!!)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> false
        }
    }

    override fun setArea(newArea: AbstractArea) {
        super.setArea(newArea)
        mPhotoAlbumArea = newArea as PhotoAlbumArea
        // This local shadows the LiveData property, which is why the post below names
        // this@PhotosViewerActivity. A missing extra gives 0, the first photo.
        val albumIndex = intent.getIntExtra("com.vallenor.XTRA_ENTRY_INDEX", 0)
        if (null != mPhotoAlbumArea) {
            // Loading runs off the main thread, and postValue hands the index back to the main
            // thread, where the observer touches views.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    // An album that is already loaded is not loaded again, so setting the same
                    // area a second time only re-posts the index.
                    if (!mPhotoAlbumArea!!.isLoaded()) {
                        mPhotoAlbumArea!!.loadInitial()
                    }
                    this@PhotosViewerActivity.albumIndex.postValue(albumIndex)
                }
            }
        }
    }

    private val mOnPhotoTapListener = OnPhotoTapListener { view, x, y ->
        if (null != actionBar) {
            actionBar!!.show()
        }
        hideActionBarDelayed()
    }

    /**
     * Handles taps that land on the view but outside the drawn image, as with letterboxed photos,
     * and treats them the same as taps on the photo.
     */
    private val mOnOutsidePhotoTapListener = OnOutsidePhotoTapListener {
        if (null != actionBar) {
            actionBar!!.show()
        }
        hideActionBarDelayed()
    }

    internal class PhotosPagerAdapter(private val activity: PhotosViewerActivity) :
        RecyclerView.Adapter<PhotosPagerAdapter.PhotoViewHolder>() {

        inner class PhotoViewHolder(itemView: PhotoView) : RecyclerView.ViewHolder(itemView) {
            fun bindView(position: Int) {
                val photoAlbumArea: PhotoAlbumArea = activity.mPhotoAlbumArea!!
                // The pager position is used directly as the index into the album entries, and
                // each entry is cast to Photo.
                val photo = photoAlbumArea.entries[position] as Photo
                // This custom target puts the loaded drawable straight into the PhotoView.
                val target: ImageViewTarget<Drawable> =
                    object : ImageViewTarget<Drawable>(itemView as PhotoView) {
                        override fun setResource(resource: Drawable?) {
                            (itemView as PhotoView).setImageDrawable(resource)
                        }
                    }
                itemView.tag = target
                // thumbnail(0.5f) shows a half-size version first and then the full image.
                // DiskCacheStrategy.ALL caches both the source data and the decoded result.
                Glide.with(activity).load(photo.imageURL).diskCacheStrategy(
                    DiskCacheStrategy.ALL
                ).thumbnail(0.5f)
                    .into(target)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PhotoViewHolder {
            val photoView = PhotoView(activity)
            photoView.scaleType = ImageView.ScaleType.FIT_CENTER
            photoView.setOnPhotoTapListener(activity.mOnPhotoTapListener)
            photoView.setOnOutsidePhotoTapListener(activity.mOnOutsidePhotoTapListener)
            // ViewPager2 requires every page to fill the pager, so each page is MATCH_PARENT in
            // both directions.
            photoView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            return PhotoViewHolder(photoView)
        }

        override fun onBindViewHolder(
            holder: PhotoViewHolder,
            position: Int
        ) {
            holder.bindView(position)
        }

        override fun getItemCount(): Int {
            // The count is read from the album on each call, so it reflects whatever entries the
            // album holds when the pager asks.
            return activity.mPhotoAlbumArea!!.getEntriesCount()
        }

    }

    companion object {
        private val TAG = PhotosViewerActivity::class.java.simpleName
        private const val DEBUG = false

        private const val AUTO_HIDE_DELAY_MILLIS = 3000
    }
}
