/*
 * Glide calls transform to make a faded copy of each loaded bitmap. equals, hashCode and the
 * disk-cache key all derive from ID plus opacity, so instances with equal opacity share cached
 * results and different opacities never do.
 */
package com.vallenor.library.util.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * A Glide transformation that draws the image at the given opacity (0 transparent .. 1 opaque),
 * e.g. to fade the avatars of offline members.
 */
class AlphaTransformation(context: Context, private val opacity: Float) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        result.eraseColor(Color.TRANSPARENT)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The opacity is clamped to 0..1, then scaled to 0..255 and truncated: 0.5 gives 127, and
        // 1.7 gives 255.
        paint.alpha = (opacity.coerceIn(0f, 1f) * 255).toInt()
        Canvas(result).drawBitmap(toTransform, 0f, 0f, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key text is ID followed by the float's text, for example ending ":0.5", so it
        // changes whenever opacity does.
        messageDigest.update((ID + opacity).toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean = other is AlphaTransformation && other.opacity == opacity

    override fun hashCode(): Int = ID.hashCode() * 31 + opacity.hashCode()

    private companion object {
        const val ID = "com.vallenor.library.util.glide.AlphaTransformation:"
    }
}
