package com.vallenor.library.features.common;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.model.Entry;
import com.vallenor.library.util.IndexedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This adapter holds the area's entries in mItems. Subclasses create the holders that render the items;
 * the holders pass clicks to the fragment to handle.
 */
public abstract class AbstractAreaItemsAdapter<I extends Entry, A extends AbstractBasicFeedArea<I>, VH extends AreaItemHolder<I, ?,?,?>, LF extends AbstractFragment<A, ?>>
        extends RecyclerView.Adapter<VH> {

    private static final String TAG = "AbstractAreaItemsAdapter";
    private static final boolean DEBUG = false;
    public final LF fragment;
    private List<I> mItems = null;

    public AbstractAreaItemsAdapter(LF fragment) {// Provide a suitable constructor (depends on the kind of dataset)
        this.fragment = fragment;
        // Stable ids come from getItemId, which builds them from each item's id and title.
        setHasStableIds(true);
    }

    /**
     * Inserts within the list or appends at its end. Any larger index is ignored and nothing is
     * notified.
     */
    public void addItem(I item, int index) {

        // getItems() first fills mItems from the area when it is still unset.
        if(index < getItems().size()){

            mItems.add(index, item);
        }else if (index == mItems.size()) { //bottom
            mItems.add(item);
        }else{
            return;
        }
        notifyItemInserted(index);
    }
    public ChurchActivity getActivity() {
        return (ChurchActivity) fragment.getActivity();
    }

    protected A getArea() {
        return fragment.getArea();
    }

    public I getItem(int position) {
        // Returns null for positions at or past the end, or when there are no items.
        return getItems() != null && getItems().size() > position ? getItems().get(position) : null;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return getItems() != null ? getItems().size() : 0; // global item count
    }

    /**
     * Return the stable ID for the item at <code>position</code>, built from the item's id and title.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    @Override
    public long getItemId(int position) {
        I item = getItem(position);
        String title = item.getTitle();
        if (title == null) {
            // A null title hashes a fixed text so an id can still be formed.
            title = "DUMMY TITLE";
        }
        // Multiplying by 17L makes the product a long, so it can't overflow int. Example: id hash
        // 2 and title hash 3 give 3 * 51 = 153.
        return 1 * (item.getId().hashCode() + 1) * (title.hashCode() * 17L);
    }

    public List<I> getItems() {
        if (mItems == null && getArea() != null) {
            // The first call stores the area's entry list as is, while refreshAdapter stores a
            // copy.
            setItems(getArea().getEntries());
        }
        return mItems;
    }

    public boolean isLoaded() {
        int size = 0;
        if (getArea() != null) {
            size = getArea().getEntriesCount();
        }
        // Loaded only when the area has finished loading and this adapter shows exactly the area's
        // entry count.
        return getArea() != null &&
                getArea().isLoaded() &&
                getItemCount() == size;
    }
    public void refreshAdapter(int oldItemCount, int newItemCount) {
        IndexedList<I> feedList = getArea().getEntries();
        if(feedList != null) {
            // Copies the entries so later changes to the area's list don't reach the adapter until
            // the next refresh.
            this.setItems(new ArrayList<I>(feedList));
        }else{
            this.setItems(Collections.emptyList());
        }

        //dataset may have changed, so notify adapter of new area items
        if(oldItemCount == 0) {
            if (mItems.size() > 0) {fragment.requireActivity().runOnUiThread(() -> notifyItemRangeInserted( 0,mItems.size()));}
        } else if(newItemCount > 0){
            fragment.requireActivity().runOnUiThread(() -> notifyItemRangeInserted(newItemCount, mItems.size()-newItemCount));
        }
    }

    public void removeItem(int index) {
        // An index at or past the end is ignored.
        if(index < mItems.size()) {
            mItems.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method
     * should update the contents of the {@link ViewHolder#itemView} to reflect the item at
     * the given position.
     * <p>
     * Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getBindingAdapterPosition()} which
     * will have the updated adapter position.
     * <p>
     * <p>
     * Override {@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
     * handle effcient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        bind(holder, position);
    }

    private void bind(@NonNull VH holder, int position) {
        I item = getItem(position);
        if (item != null) {
            holder.bindView(item, position);
        }

    }

    /**
     * Called when a view created by this adapter has been recycled.
     *
     * <p>A view is recycled when a holder decides to put it in the recycle pool because
     * it has been scrolled off screen and there are a bunch of ViewHolder objects in this adapter
     * in use working on scrolling views, so this one is put to the
     * side to for reuse. We use a ViewHolder pattern to reuse views
     * This adapter can use this callback to clean up any exorbitant resources
     * held by the item.</p>
     *
     * @param holder The ViewHolder for the view being recycled
     */
    @Override
    public void onViewRecycled(@NonNull VH holder) {
        // Clears the holder's entry so a recycled view can't select a stale entry on click.
        holder.unbindViewEntry();
        super.onViewRecycled(holder);
    }

    public void setItems(List<I> data) {
        this.mItems = data;
    }

}
