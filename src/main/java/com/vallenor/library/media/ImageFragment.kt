package com.vallenor.library.media

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.vallenor.library.R

/**
 * Shows the image at the IMAGE_URL argument with Glide, scaled with the given scale type. When
 * opening on click, a tap shows the image full screen in ImageViewerActivity.
 */
class ImageFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = requireArguments()
        val imageUrl = args.getString(IMAGE_URL)

        val imageView = inflater.inflate(R.layout.mediaplayer_image, container, false) as ImageView
        imageView.scaleType = ImageView.ScaleType.valueOf(args.getString(SCALE_TYPE)!!)
        Glide.with(this).load(imageUrl).into(imageView)

        if (args.getBoolean(OPEN_VIEWER_ON_CLICK)) {
            imageView.setOnClickListener {
                // Same extras as ImageViewerActivity.showImage, which is not referenced here so
                // that this fragment does not depend on the viewer's PhotoView.
                val intent = Intent().setClassName(requireContext(), IMAGE_VIEWER_ACTIVITY)
                intent.putExtra("com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_URL", imageUrl)
                startActivity(intent)
            }
        }
        return imageView
    }

    companion object {
        private const val IMAGE_URL = "ImageFragment.IMAGE_URL"
        private const val OPEN_VIEWER_ON_CLICK = "ImageFragment.OPEN_VIEWER_ON_CLICK"
        private const val SCALE_TYPE = "ImageFragment.SCALE_TYPE"
        private const val IMAGE_VIEWER_ACTIVITY = "com.vallenor.library.ImageViewerActivity"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            url: String?,
            openViewerOnClick: Boolean,
            scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
        ): ImageFragment {
            val fragment = ImageFragment()
            val args = Bundle()
            args.putString(IMAGE_URL, url)
            args.putBoolean(OPEN_VIEWER_ON_CLICK, openViewerOnClick)
            args.putString(SCALE_TYPE, scaleType.name)
            fragment.arguments = args
            return fragment
        }
    }
}
