package com.vallenor.library.util;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Map marker icons from drawable resources: the maps library only takes bitmaps, so a vector
 * drawable is drawn into one first.
 */
public final class VectorBitmapUtil {

    private VectorBitmapUtil() {
    }

    /**
     * The drawable at its intrinsic size as a marker icon. BitmapDescriptorFactory only works once
     * the maps library is initialised, so call this from onMapReady on.
     */
    public static BitmapDescriptor getBitmapDescriptor(Context context, @DrawableRes int drawableRes) {
        return BitmapDescriptorFactory.fromBitmap(ImageUtils.bitmapFromDrawable(context, drawableRes));
    }
}
