package com.vallenor.library.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A LinearLayoutManager without predictive item animations, which avoid the RecyclerView
 * "inconsistency detected" crash when the adapter's data is replaced while items animate.
 */
open class NpaLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
