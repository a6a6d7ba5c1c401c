package com.vallenor.library.view

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

/**
 * The app bar's behaviour for a list: the bar scrolls away (by the list or by dragging it) only
 * while the list has more content than it shows, so an empty or short list keeps its header.
 */
class AppBarLayoutNoEmptyScrollBehavior(appBarLayout: AppBarLayout, private val recyclerView: RecyclerView) : AppBarLayout.Behavior() {

    init {
        setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean = isListScrollable()
        })
        appBarLayout.setExpanded(true, false)
    }

    private fun isListScrollable(): Boolean {
        return recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1)
    }

    override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        return isListScrollable() && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }
}
