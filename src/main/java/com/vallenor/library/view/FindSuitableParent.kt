package com.vallenor.library.view

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * The view a snackbar attaches to, found by walking up from [view] (as material's Snackbar does):
 * the first CoordinatorLayout (so the bar can be swiped and moves floating buttons), else the
 * window's content frame, else the outermost FrameLayout met on the way; null if there is none.
 */
fun findSuitableParent(view: View?): ViewGroup? {
    var current: View? = view
    var fallback: ViewGroup? = null
    while (current != null) {
        if (current is CoordinatorLayout) {
            return current
        }
        if (current is FrameLayout) {
            if (current.id == android.R.id.content) {
                return current
            }
            fallback = current
        }
        current = current.parent as? View
    }
    return fallback
}
