package com.vallenor.library.view.recyclerView

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder that shows one item of type T: the adapter hands it the item in bindItem.
 */
abstract class BindableViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindItem(item: T)
}
