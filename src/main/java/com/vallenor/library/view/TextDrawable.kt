package com.vallenor.library.view

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A drawable that has method to render text, this drawable allows flexibility with sizing and other text properties
 *
 *
 * Please notice the unusual style of width or height spec in the constructors and
 * the method [getTextBounds]. Using a [Canvas] for rendering and all
 * rendering functions based on left-based coordinates is in itself, a pain in the ass.
 *
 *
 * The side effect is that it becomes confusing sometimes, hence why we have such a method that can
 * render on screen perfectly by using exact bounds to render from a center-position.
 *
 *
 * @param text string to show
 * @param textSizePx text size in pixel, use [getTextBounds] to help get what size
 * @param boxWidth drawable box width that this text will render into
 * @param boxHeight drawable box height that this text will render into
 * @param color text color
 * @param bgColor text background color
 */
open class TextDrawable : Drawable {
    protected var text: String
    protected val textSizePx: Float
    protected var boxWidth: Int
    protected var boxHeight: Int
    protected val paint: Paint
    private val bgColor: Int
    private var tint: ColorStateList? = null
    private val textBounds = Rect()
    private var mColorMode = COLOR_MODE_COLOR

    constructor(
        text: String, textSizePx: Float, boxWidth: Int, boxHeight: Int,
        typeface: Typeface?, color: Int, bgColor: Int
    ) {

        // store necessary values
        this.text = text
        this.textSizePx = textSizePx
        this.boxWidth = boxWidth
        this.boxHeight = boxHeight
        this.bgColor = bgColor

        // setting the text painter
        paint = Paint().also {
            it.color = color
            it.textSize = textSizePx
            it.typeface = typeface
            it.isAntiAlias = true
            it.style = Paint.Style.FILL
            it.textAlign = Paint.Align.LEFT
            // The SRC_IN filter paints glyphs in this color whatever paint.color is, so any later
            // color change must replace the filter as well.
            it.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Square box constructor, the background color is optional
     */
    @JvmOverloads
    constructor(
        text: String, textSizePx: Float, boxSizePx: Int,
        typeface: Typeface?, color: Int, backgroundColor: Int = 0
    ) : this(text, textSizePx, boxSizePx, boxSizePx, typeface, color, backgroundColor)

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
    }

    override fun setColorFilter(color: Int, mode: PorterDuff.Mode) {
        // The mode passed in is ignored; SRC_IN is always used.
        paint.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
    }

    /**
     * Draw the text on canvas at the width of the bounds and centered
     * @param canvas target
     */
    override fun draw(canvas: Canvas) {
        // text position is relative to logical center
        paint.getTextBounds(text, 0, text.length, textBounds)
        // draw a background behind the text
        if (bgColor != 0) {
            // Only the box, from origin 0,0 as the text, is filled. A value of 0 means no
            // background.
            canvas.save()
            canvas.clipRect(0, 0, boxWidth, boxHeight)
            canvas.drawColor(bgColor)
            canvas.restore()
        }
        // Centers the glyph bounds in the box, drawn from origin 0,0. For example, with boxWidth
        // 40 and bounds left 1 right 21, centerX is 11 and x is 9, so the glyphs span 10..30. With
        // boxHeight 20 and bounds top -14 bottom 0, centerY is -7 and y is 17, so the glyphs span
        // 3..17.
        canvas.drawText(
            text, (boxWidth / 2f) - textBounds.exactCenterX(),
            (boxHeight / 2f) - textBounds.exactCenterY(), paint
        )
    }

    /**
     * By default, useful to cache and serialize between the same instances
     */
    override fun getConstantState(): ConstantState? {
        // Fields are read when newDrawable runs, not when the state is taken. The copy is always a
        // plain TextDrawable, so a subclass such as the badge loses its own drawing.
        return object : ConstantState() {
            override fun getChangingConfigurations(): Int {
                return 0
            }

            override fun newDrawable(): Drawable {
                val drawable = TextDrawable(
                    text,
                    paint.textSize,
                    boxWidth,
                    boxHeight,
                    paint.typeface,
                    paint.color,
                    bgColor
                )
                // Set after the constructor, which installs its own SRC_IN filter that would
                // otherwise win.
                drawable.colorFilter = paint.colorFilter
                drawable.alpha = paint.alpha
                if (tint != null) {
                    drawable.setTintList(tint)
                }
                return drawable
            }
        }
    }

    override fun getIntrinsicHeight(): Int {
        return boxHeight
    }

    override fun getIntrinsicWidth(): Int {
        return boxWidth
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Returning true makes the view deliver state changes to onStateChange.
     */
    override fun isStateful(): Boolean {
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setTintList(tint: ColorStateList?) {
        super.setTintList(tint)
        // Once a tint list is set, state changes control the text color; the mode never returns to
        // plain color, even for a null list.
        mColorMode = COLOR_MODE_COLOR_STATE_LIST
        this.tint = tint
    }

    override fun onStateChange(stateSet: IntArray): Boolean {
        if (mColorMode == COLOR_MODE_COLOR_STATE_LIST) {
            // With a null tint list the text turns white.
            val newColor = if ((tint != null)) tint!!.getColorForState(
                stateSet,
                tint!!.defaultColor
            ) else Color.WHITE
            // Returns true only when the color changed, which is what triggers a redraw.
            if (newColor != paint.color) {
                paint.color = newColor
                paint.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
                return true
            }
        }
        return false
    }

    companion object {
        private const val COLOR_MODE_UNKNOWN = -1
        private const val COLOR_MODE_COLOR = 1
        private const val COLOR_MODE_COLOR_STATE_LIST = 2
        private const val DEBUG = false
        private val TAG = TextDrawable::class.java.simpleName

        /**
         * Get the exact bounding box of the text
         * @param typeface
         * @param text string that you want to render
         * @param textSize text size in pixel unit
         * @return text boundary in pixels
         */
        fun getTextBounds(typeface: Typeface?, text: String, textSize: Float): Rect {
            val bounds = Rect()
            val paint = Paint()
            paint.textSize = textSize
            paint.typeface = typeface
            // The bounds are relative to the baseline origin, so top is negative for text above
            // the baseline. A null typeface measures with the default typeface.
            paint.getTextBounds(text, 0, text.length, bounds)
            return bounds
        }
    }
}
