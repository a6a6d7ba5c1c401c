/*
 * Row holder for the generic date layout; its constructor flags show or hide the date box and the
 * second description line once, for the life of the holder.
 */
package com.vallenor.library.features.common;

import android.view.View;

import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.model.Entry;

public class DateItemDetailHolder<I extends Entry, A extends AbstractAreaItemsAdapter<I, ?,?,?>, F extends AbstractPullToRefreshListAreaFragment<I, ?,?,?>>
        extends AreaItemHolder<I, ListitemGenericDateBinding, A, F> {

    /**
     * A plain view has no binding, so no visibility is set.
     */
    public DateItemDetailHolder(View itemView, F fragment, A adapter) {
        super(itemView, fragment, adapter);
    }

    public DateItemDetailHolder(ListitemGenericDateBinding binding, F fragment, boolean isDateVisible, boolean isDescriptionVisible) {
        super(binding, fragment);
        if(isDateVisible) {
            binding.itemDateBox.setVisibility(View.VISIBLE);
            // The month and day take the church theme color only when the date box is shown.
            this.activity.getThemeHelper().setChurchThemeColor(binding.month, binding.day);
        } else {
            binding.itemDateBox.setVisibility(View.GONE);
        }
        if(!isDescriptionVisible) {
            binding.itemDescription2.setVisibility(View.GONE);
        }
    }
}
