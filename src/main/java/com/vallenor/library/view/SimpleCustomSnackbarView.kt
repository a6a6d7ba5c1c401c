package com.vallenor.library.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.snackbar.ContentViewCallback
import com.vallenor.library.R

/**
 * Root view of R.layout.snackbar, the content of [SimpleCustomSnackbar]: an icon on the left, a
 * bold title, a message and an optional action. It fades its content in and out with the bar.
 */
class SimpleCustomSnackbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ContentViewCallback {

    val layRoot: View by lazy { findViewById<View>(R.id.layRoot)!! }
    val imLeft: ImageView by lazy { findViewById<ImageView>(R.id.imLeft)!! }
    val tvTitle: TextView by lazy { findViewById<TextView>(R.id.tvTitle)!! }
    val tvMsg: TextView by lazy { findViewById<TextView>(R.id.tvMsg)!! }
    val tvAction: TextView by lazy { findViewById<TextView>(R.id.tvAction)!! }

    override fun animateContentIn(delay: Int, duration: Int) {
        for (view in arrayOf(imLeft, tvTitle, tvMsg, tvAction)) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
        }
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        for (view in arrayOf(imLeft, tvTitle, tvMsg, tvAction)) {
            view.alpha = 1f
            view.animate().alpha(0f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
        }
    }
}
