package com.vallenor.library.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.vallenor.library.util.ThemeHelper
import java.text.NumberFormat
import kotlin.math.pow

/**
 * Extension of TextDrawable that shows number in a colored circle, ensuring that the number is fully surrounded.
 * Supports a max character count to limit the width of the notification.
 */
class BadgeTextDrawable(textSizePx: Float) :
    TextDrawable("", textSizePx, 0, Typeface.SANS_SERIF, textColor) {
    private val padding = ThemeHelper.dipToPixels(6f)
    var number = 0
        set(value) {
            field = value
            text = getBadgeText()

            // adjust size
            val textBounds = getTextBounds(null, text, textSizePx)
            boxHeight = (textBounds.height() + 2 * padding).toInt()
            // The width is never less than the height, so a single digit draws a circle and longer
            // text draws a pill.
            boxWidth = (textBounds.width() + 2 * padding).toInt().coerceAtLeast(boxHeight)
            val halfHeight = boxHeight / 2f
            // A radius of half the height on every corner gives fully rounded ends.
            corners = floatArrayOf(
                halfHeight, halfHeight, halfHeight, halfHeight,
                halfHeight, halfHeight, halfHeight, halfHeight
            )
            invalidateSelf()
        }
    private var max = 0
    var maxCharacterCount = 0
        set(value) {
            field = value
            // This does not rebuild the text; number must be set again for a new limit to show.
            updateMaxBadgeNumber()
            invalidateSelf()
        }
    private var corners = FloatArray(0)
    private var maxBadgeNumber = 0

    private fun getBadgeText(): String {
        return if (number <= maxBadgeNumber) {
            // Formatting follows the locale, so a larger maxCharacterCount can add grouping
            // separators and widen the badge.
            NumberFormat.getInstance().format(number)
        } else {
            "$maxBadgeNumber+"
        }
    }

    private fun updateMaxBadgeNumber() {
        // For example, 4 characters gives 10^3 - 1 = 999, so 1000 shows as "999+", which is still
        // 4 characters. A count of 1 gives 0.
        maxBadgeNumber = (10.0.pow(maxCharacterCount - 1.toDouble()).toInt()) - 1
    }

    /**
     * maxCharacterCount is set first so that maxBadgeNumber exists before the number setter builds
     * the text and size.
     */
    init {
        maxCharacterCount = 4
        number = 0
    }

    /**
     * Draw a circle behind the text with given color as basis
     */
    override fun draw(canvas: Canvas) {
        val paint = Paint()
        paint.setColor(badgeColor)
        paint.setStyle(Paint.Style.FILL_AND_STROKE)
        paint.setAntiAlias(true)

        // rect is the bounds where the badge should show
        val rect = RectF(0f, 0f, boxWidth.toFloat(), boxHeight.toFloat())
        val path = Path()
        path.addRoundRect(rect, corners, Path.Direction.CW)
        canvas.drawPath(path, paint)

        super.draw(canvas)
    }

    companion object {
        private const val DEBUG = false
        private val TAG = BadgeTextDrawable::class.java.simpleName
        private const val textColor = Color.WHITE

        /**
         * The badge color is a sort of red, should consider this as an overrideable option.
         */
        private val badgeColor = Color.argb(0xff, 0xF4, 0x43, 0x36)
    }
}
