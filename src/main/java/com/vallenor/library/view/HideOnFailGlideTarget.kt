package com.vallenor.library.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.DrawableImageViewTarget

/**
 * A Glide target that shows the image in the view, and hides the view when the image can't be
 * loaded.
 */
class HideOnFailGlideTarget(view: ImageView) : DrawableImageViewTarget(view) {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        super.onLoadFailed(errorDrawable)
        view.visibility = View.GONE
    }
}
