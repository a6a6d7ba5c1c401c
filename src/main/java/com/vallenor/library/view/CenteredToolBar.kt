package com.vallenor.library.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.Glide
import com.vallenor.library.util.ThemeHelper

/**
 * A toolbar whose title sits in the middle: either a text or an image (the church's or area's nav
 * bar logo). Screens may also add their own views to it (e.g. a search box) and show them instead
 * of the title.
 */
class CenteredToolBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    // Nullable: Toolbar's constructor may call setTitle()/setTitleTextColor() before these exist.
    private var titleText: TextView? = null
    private var titleImage: ImageView? = null
    private var showingImage = false
    private val toolbarViews = mutableListOf<View>()
    // the colour of the title, the Up arrow, the overflow icon and the text menu items
    private var foregroundColor = Color.WHITE

    init {
        val text = TextView(context)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        text.maxLines = 1
        text.ellipsize = TextUtils.TruncateAt.END
        text.gravity = Gravity.CENTER
        text.setTextColor(Color.WHITE)
        addView(text, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        titleText = text

        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.adjustViewBounds = true
        image.visibility = View.GONE
        val imageHeight = ThemeHelper.dipToPixels(40f).toInt()
        addView(image, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageHeight, Gravity.CENTER))
        titleImage = image
    }

    /**
     * The title goes to the centred text, not to Toolbar's own start-aligned title.
     */
    override fun setTitle(title: CharSequence?) {
        titleText?.text = title
    }

    override fun getTitle(): CharSequence? {
        return titleText?.text
    }

    override fun setTitleTextColor(color: Int) {
        super.setTitleTextColor(color)
        titleText?.setTextColor(color)
    }

    /**
     * The title text, the Up arrow and the menu's text and overflow icon take the colour that reads
     * on the new background (white on dark colours, black on light ones).
     */
    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        foregroundColor = if (ColorUtils.calculateLuminance(color) < 0.5) Color.WHITE else Color.BLACK
        titleText?.setTextColor(foregroundColor)
        requestLayout()
    }

    /** The Up arrow and the menu, which may come after the background, are coloured here. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        navigationIcon?.mutate()?.setTint(foregroundColor)
        overflowIcon?.mutate()?.setTint(foregroundColor)
        for (i in 0 until childCount) {
            val menuView = getChildAt(i) as? ActionMenuView ?: continue
            for (j in 0 until menuView.childCount) {
                (menuView.getChildAt(j) as? TextView)?.setTextColor(foregroundColor)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Shows the title as an image (see [setImageUrl]) instead of text. */
    fun showTitleImage() {
        showingImage = true
        titleText?.visibility = View.GONE
        titleImage?.visibility = View.VISIBLE
    }

    /** Shows the title as text instead of an image. */
    fun showTitleText() {
        showingImage = false
        titleImage?.visibility = View.GONE
        titleText?.visibility = View.VISIBLE
    }

    /** Loads the title image from the URL. */
    fun setImageUrl(url: String) {
        val image = titleImage ?: return
        Glide.with(image).load(url).into(image)
    }

    /** Shows the title again (text or image, whichever was shown last). */
    fun showToolbarTitle() {
        if (showingImage) {
            showTitleImage()
        } else {
            showTitleText()
        }
    }

    /** Hides the title (text and image) and the views added with [addToolbarViews]. */
    fun hideToolbarTitle() {
        titleText?.visibility = View.GONE
        titleImage?.visibility = View.GONE
        for (view in toolbarViews) {
            view.visibility = View.GONE
        }
    }

    /**
     * Adds a screen's own view to the toolbar; it stays hidden until [showToolbarViews].
     */
    fun addToolbarViews(view: View, layoutParams: ViewGroup.LayoutParams) {
        view.visibility = View.GONE
        addView(view, layoutParams)
        toolbarViews.add(view)
    }

    /** Shows the views added with [addToolbarViews]. */
    fun showToolbarViews() {
        for (view in toolbarViews) {
            view.visibility = View.VISIBLE
        }
    }
}
