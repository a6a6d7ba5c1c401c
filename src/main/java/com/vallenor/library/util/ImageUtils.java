package com.vallenor.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap and drawable helpers.
 */
public final class ImageUtils {

    private static final int JPEG_QUALITY = 90;

    private ImageUtils() {
    }

    /**
     * Draws a drawable resource (vector or bitmap) into a new bitmap of its intrinsic size.
     */
    public static Bitmap bitmapFromDrawable(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            throw new IllegalArgumentException("No drawable " + drawableRes);
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A filled circle (an oval when width and height differ) of the given colour and size in
     * pixels, for use as a background.
     */
    public static Drawable drawCircle(Context context, int width, int height, @ColorInt int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circle.setSize(width, height);
        return circle;
    }

    /**
     * Writes the bitmap to file as a JPEG, replacing the file's content.
     */
    public static void saveAsJPG(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Could not encode the bitmap as JPEG");
            }
        }
    }
}
