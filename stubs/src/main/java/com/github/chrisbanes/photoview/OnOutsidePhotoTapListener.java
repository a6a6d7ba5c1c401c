package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in (see PhotoView): a tap on the view outside the shown photo.
 */
public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
