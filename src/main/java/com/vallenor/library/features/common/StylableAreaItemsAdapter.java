/*
 * Base adapter for stylable areas that picks each row's view type from the area's display type.
 * List-type rows are built by the subclass in `onCreateListViewHolder`. Every other type is
 * inflated as a generic grid card held by a `StylableGridItemHolder`. Because the type depends
 * only on the area, every position gets the same view type.
 */
package com.vallenor.library.features.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.area.AbstractStylableFeedArea;
import com.vallenor.library.databinding.ListitemGenericGridBinding;
import com.vallenor.library.model.Entry;
import com.vallenor.library.util.ThemeHelper;

public abstract class StylableAreaItemsAdapter<I extends Entry, A extends AbstractStylableFeedArea<I, LF>,
        VH extends AreaItemHolder<I, ? extends ViewBinding, ? extends StylableAreaItemsAdapter, LF>,
        LF extends StylableAbstractPullToRefreshListAreaFragment<I, A, LF, VH>> extends AbstractAreaItemsAdapter<I, A, VH, LF> {
    private static final boolean DEBUG = false;

    private static final String TAG = "StylableAreaItemsAdapter";
    public static final int STYLABLEAREA_VIEWTYPE_LIST = 0;
    public static final int STYLABLEAREA_VIEWTYPE_GRID = 1;
    /**
     * Created from the fragment's activity once the superclass constructor has run.
     */
    final ThemeHelper themeHelper = new ThemeHelper(getActivity());

    public StylableAreaItemsAdapter(LF fragment) {
        super(fragment);
    }

    @Override
    public int getItemViewType(int position) {
        // Any display type other than `LIST` is treated as grid.
        if (getArea().getDisplayType() == AbstractStylableFeedArea.DISPLAY_TYPE.LIST) {
            return STYLABLEAREA_VIEWTYPE_LIST;
        } else {
            return STYLABLEAREA_VIEWTYPE_GRID;
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == STYLABLEAREA_VIEWTYPE_LIST) {
            return onCreateListViewHolder(parent, viewType);
        }
        ListitemGenericGridBinding binding = ListitemGenericGridBinding.inflate(layoutInflater, parent, false);
        // Unchecked cast: a subclass's `VH` must accept a `StylableGridItemHolder`, or this fails
        // at run time.
        return (VH) new StylableGridItemHolder<>(binding, fragment, this);
    }

    /**
     * Builds the holder for list-mode rows, the only case this class does not build itself.
     */
    public abstract VH onCreateListViewHolder(@NonNull ViewGroup parent, int viewType);
}
