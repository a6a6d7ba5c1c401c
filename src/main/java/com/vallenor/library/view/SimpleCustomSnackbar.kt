package com.vallenor.library.view

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bumptech.glide.Glide
import com.vallenor.library.R
import com.vallenor.library.util.ThemeHelper
import com.google.android.material.snackbar.BaseTransientBottomBar

/**
 * This is a quick simple implementation of Material Design Snackbar with custom views and still use Coordinator Layout to animate.
 *
 *
 * You should consider enable Transition animation for each of your activity for the best experience.
 */
class SimpleCustomSnackbar(
    parent: ViewGroup,
    val content: SimpleCustomSnackbarView
) : BaseTransientBottomBar<SimpleCustomSnackbar>(parent, content, content) {
    /**
     * Gravity changes only when the parent is a CoordinatorLayout; the fade replaces the default
     * slide animation for the top position.
     */
    fun alignTop(): SimpleCustomSnackbar {
        val layoutParams = view.layoutParams
        if (layoutParams is CoordinatorLayout.LayoutParams) {
            layoutParams.gravity = Gravity.TOP
        }
        // The params are assigned back so the changed gravity takes effect.
        view.layoutParams = layoutParams
        animationMode = ANIMATION_MODE_FADE
        return this
    }

    companion object {
        private const val DEBUG = false
        private val TAG = SimpleCustomSnackbar::class.java.simpleName

        /**
         * Make a snackbar (customized) with an optional action button
         * @param view View for the snackbar to "stick" to
         * @param title text to be included as the bold title in the snackbar
         * @param message the main content of the snackbar
         * @param duration in milliseconds
         * @param bg_color background tint
         * @param iconResId the drawable icon for the left of the snackbar
         * @param action_label if you want to show an action for the user to interact (can be null)
         * @param listener if [action_label] is not null, need to listen to clicks for actions
         */
        fun make(
            view: View,
            title: CharSequence,
            message: CharSequence,
            duration: Int,
            @ColorInt bg_color: Int,
            @DrawableRes iconResId: Int,
            action_label: String? = null,
            listener: View.OnClickListener? = null
        ): SimpleCustomSnackbar? {
            // Returns null when the layout cannot be inflated. The icon is loaded only after the
            // bar is shown, and again on each show.
            return basicMake(
                view,
                title,
                message,
                duration,
                bg_color,
                action_label,
                listener
            )?.apply {
                addCallback(object : BaseTransientBottomBar.BaseCallback<SimpleCustomSnackbar>() {
                    override fun onShown(transientBottomBar: SimpleCustomSnackbar?) {
                        super.onShown(transientBottomBar)
                        Glide.with(view.context).load(iconResId)
                            .transform(
                                ThemeHelper.getCenterCropTransformation(),
                                ThemeHelper.getSmallRoundedCornersTransformation()
                            )
                            .into(content.imLeft)
                    }
                })
            }
        }

        /**
         * Make a snackbar (customized) with an optional action button
         * @param view View for the snackbar to "stick" to
         * @param title text to be included as the bold title in the snackbar
         * @param message the main content of the snackbar
         * @param duration in milliseconds
         * @param bg_color background tint
         * @param iconUrl The fully qualified URL for the left side icon to be loaded
         * @param action_label if you want to show an action for the user to interact (can be null)
         * @param listener if [action_label] is not null, need to listen to clicks for actions
         */
        fun make(
            view: View,
            title: CharSequence,
            message: CharSequence,
            duration: Int,
            @ColorInt bg_color: Int,
            iconUrl: String,
            action_label: String? = null,
            listener: View.OnClickListener? = null
        ): SimpleCustomSnackbar? {
            // Same as the drawable version, except that the icon is loaded from a URL each time
            // the bar is shown.
            return basicMake(
                view,
                title,
                message,
                duration,
                bg_color,
                action_label,
                listener
            )?.apply {
                addCallback(object : BaseTransientBottomBar.BaseCallback<SimpleCustomSnackbar>() {
                    override fun onShown(transientBottomBar: SimpleCustomSnackbar?) {
                        super.onShown(transientBottomBar)
                        Glide.with(view.context).load(iconUrl)
                            .transform(
                                ThemeHelper.getCenterCropTransformation(),
                                ThemeHelper.getSmallRoundedCornersTransformation()
                            )
                            .into(content.imLeft)
                    }
                })
            }
        }

        private fun basicMake(
            view: View,
            title: CharSequence,
            message: CharSequence,
            duration: Int,
            @ColorInt bg_color: Int,
            action_label: String? = null,
            listener: View.OnClickListener? = null
        ): SimpleCustomSnackbar? {
            // A missing parent throws instead of returning null, because this check sits outside
            // the try below.
            val parent = findSuitableParent(view)
                ?: throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
            // Any failure while building the bar is printed and turned into a null result, so
            // callers must handle null.
            try {
                val content = LayoutInflater.from(view.context)
                    .inflate(R.layout.snackbar, parent, false) as SimpleCustomSnackbarView
                content.tvTitle.text = title
                content.tvMsg.text = message
                content.layRoot.backgroundTintList = ColorStateList.valueOf(bg_color)
                // The content view serves as both the bar content and its animation callback, as
                // passed to the superclass constructor.
                val myInstance: SimpleCustomSnackbar =
                    SimpleCustomSnackbar(parent, content).setDuration(duration)
                // The action view is made visible only when a label is given.
                if (action_label != null) {
                    content.tvAction.text = action_label
                    content.tvAction.visibility = View.VISIBLE
                    // A click always dismisses the bar, even with no listener, and then passes the
                    // action view to the listener.
                    content.tvAction.setOnClickListener {
                        myInstance.dismiss()
                        listener?.onClick(content.tvAction)
                    }
                }
                return myInstance
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    init {
        // The default bar background and padding are removed so only the inflated layout, with its
        // tinted root, is visible.
        view.setBackgroundColor(view.context.getColor(android.R.color.transparent))
        view.setPadding(0, 0, 0, 0)
    }
}
