/*
 * Passes the span count, orientation and reverse flag straight to GridLayoutManager; only whether
 * predictive item animations run is changed.
 */
package com.vallenor.library.view.recyclerView

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A GridLayoutManager without predictive item animations (see NpaLinearLayoutManager).
 */
open class NpaGridLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
