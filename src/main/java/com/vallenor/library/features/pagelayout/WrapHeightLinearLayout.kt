package com.vallenor.library.features.pagelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout whose height only grows: it keeps the tallest height it has measured, so a row of
 * cards does not jump while their images load. resetMeasures() forgets it (for new content).
 */
class WrapHeightLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var maxMeasuredHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (measuredHeight > maxMeasuredHeight) {
            maxMeasuredHeight = measuredHeight
        } else if (measuredHeight < maxMeasuredHeight) {
            setMeasuredDimension(measuredWidth, maxMeasuredHeight)
        }
    }

    fun resetMeasures() {
        maxMeasuredHeight = 0
        requestLayout()
    }
}
