package com.vallenor.library.features.common;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.area.AbstractStylableFeedArea;

/**
 * Spacing of a stylable area's grid: the area's margin around the grid and between its tiles
 * (half of it on each side of a tile, so neighbours are a whole margin apart).
 */
public class StyleableGridItemDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public StyleableGridItemDecoration(@NonNull AbstractStylableFeedArea<?, ?> area) {
        this.margin = area.getMargin();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = getPosition(view, parent, state);
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        int half = margin / 2;
        int column = position % spanCount;
        outRect.left = column == 0 ? margin : half;
        outRect.right = column == spanCount - 1 ? margin : half;
        outRect.top = position < spanCount ? margin : half;
        // the last row has the whole margin below it
        int count = getItemCount(view, parent, state);
        outRect.bottom = position >= count - 1 - (count - 1) % spanCount ? margin : half;
    }

    /**
     * The number of grid tiles (a list with other rows leaves them out).
     */
    protected int getItemCount(View view, RecyclerView parent, RecyclerView.State state) {
        return state.getItemCount();
    }

    /**
     * The tile's position in the grid.
     */
    protected int getPosition(View view, RecyclerView parent, RecyclerView.State state) {
        return parent.getChildAdapterPosition(view);
    }
}
