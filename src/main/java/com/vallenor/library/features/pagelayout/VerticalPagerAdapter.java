package com.vallenor.library.features.pagelayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.databinding.GriditemFeaturedcontentVerticalItemLayoutBinding;
import com.vallenor.library.features.common.AbstractViewHolder;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.model.MenuItem;
import com.vallenor.library.model.RecentEntry;
import com.vallenor.library.util.DateUtils;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.viewmodel.FeedAreaViewModel;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fills a static LinearLayout with the entries of a feed area, one view holder per entry, up to the group's maximum item count.
 */
public class VerticalPagerAdapter {
    private static final String TAG = VerticalPagerAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;    // DEBUG ON or OFF
    /**
     * Weak references let the fragment and activity be released while this adapter still exists.
     */
    private final WeakReference<PageLayoutFragment> fragmentRef;     // This is the page fragment that contains this carousel grid item.
    private final WeakReference<LibAbstractActivity> activityRef;    // This is the main activity that contains this carousel grid item.
    private final MenuItem item;
    private final LinearLayout groupLayout;    // This is the linear layout that is nested within the carousel grid item.

    /**
     * The ViewHolder for this adapter.
     */
    public class VerticalPagerAdapterViewHolder extends AbstractViewHolder<GriditemFeaturedcontentVerticalItemLayoutBinding> {
        private final PageLayoutFragment fragment;
        private final View itemView;
        private RecentEntry child;    // Holds the bound entry so clicks use it directly

        /**
         * Constructor for the vertical pager adapter view holder.
         * @param fragment
         * @param binding
         */
        public VerticalPagerAdapterViewHolder(PageLayoutFragment fragment, GriditemFeaturedcontentVerticalItemLayoutBinding binding) {
            super(binding);
            this.fragment = fragment;
            this.itemView = binding.getRoot();
        }

        public void bindView(RecentEntry child, int pos) {
            this.child = child; // Store the bound child item for click handling.

            // First, we try to get the image from the item itself
            String imageURL = null;

            // If we don't have an image from the item itself, then use the logo for the church
            if(StringUtils.isNotBlank(this.child.getImageURL()))
                imageURL = this.child.getImageURL();
            else imageURL = fragment.getChurch().getLogoURL();

            // Now display the image
            if(StringUtils.isNotBlank(imageURL)) {
                binding.itemImage.setVisibility(View.VISIBLE);
                setSmallImage(fragment, imageURL, binding.itemImage);
            } else {
                // INVISIBLE keeps the image's space, so rows without an image keep the same
                // layout.
                binding.itemImage.setVisibility(View.INVISIBLE);
            }
            //---------------------------------------------------------------------------------------------------------------
            binding.itemTitle.setText(this.child.getTitle());
            binding.itemDescription.setText(DateUtils.formatMediumDate(fragment.getActivity(), this.child.getDate()));

            // Only entries with a click target respond to taps. The listener is cleared otherwise.
            if(this.child.getGotoItemType() != ClickTarget.GOTOITEMTYPE.None) itemView.setOnClickListener(this);
            else itemView.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            LibAbstractActivity owner = activityRef.get();
            if(null == owner) return;
            // Nothing happens if no entry has been bound yet.
            if(this.child != null) owner.handleClick(child);
        }
    }

    /**
     * Constructor for the VerticalPagerAdapter.
     *
     * @param activity    This is the main activity where the fragment lives. It is used for handling click events.
     * @param fragment    This is the parent PageLayout fragment containing the carousel grid item
     * @param groupLayout This is the linear layout that is nested within the carousel grid item
     * @param item        This is the menu item whose group is shown in the group layout
     */
    public VerticalPagerAdapter(LibAbstractActivity activity, PageLayoutFragment fragment, LinearLayout groupLayout, MenuItem item) {
        activityRef = new WeakReference<>(activity);
        fragmentRef = new WeakReference<>(fragment);
        this.groupLayout = groupLayout;
        this.item = item;
        String areaId = item.getAreaId();
        // The key is the area id within this fragment, so items with the same area id share one
        // view model and one loaded feed.
        FeedAreaViewModel vm = new ViewModelProvider(fragment).get(areaId, FeedAreaViewModel.class);        // One view model per area id
        LiveData<AbstractBasicFeedArea> areaLiveData = vm.getArea(); // Get the live data before selecting the area
        vm.selectArea(fragment.getChurch(), areaId);  // Tell the View Model to load this area's feed.
        // Tied to the fragment's lifecycle. Every new value rebuilds the whole group.
        areaLiveData.observe(fragment, this::setLoadedArea);    // Call setLoadedArea when the data loads

    }

    public MenuItem getItem() {
        return item;
    }

    /**
     * @return Returns the maximum number of items to display for this group.
     */
    public int getItemCount() {
        // This is an upper bound. Fewer rows appear when the feed has fewer entries.
        return item.getGroupInfo().getMaxItemsToDisplay();
    }

    public void onBindViewHolder(@NonNull VerticalPagerAdapterViewHolder vh, int position) {
        // A position past the loaded children leaves the holder unbound.
        if(item.getGroupInfo().getChildren().size() <= position) return;     // The feed items loaded might be less than expected.

        RecentEntry child = (RecentEntry) item.getGroupInfo().getChildren().get(position);
        vh.bindView(child, position);

    }

    public VerticalPagerAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        GriditemFeaturedcontentVerticalItemLayoutBinding binding = GriditemFeaturedcontentVerticalItemLayoutBinding.inflate(inflater, parent, false);
        return new VerticalPagerAdapterViewHolder(this.fragmentRef.get(), binding);
    }

    /**
     * Sets the loaded feed area for the group and rebuilds its views.
     *
     * @param area This is the loaded feed area for the given item, or null.
     */
    public void setLoadedArea(AbstractBasicFeedArea area) {

        // Clearing both the children and the views keeps repeated deliveries from appending
        // duplicate rows.
        if (item.getGroupInfo().getChildren().size() > 0) { // If the group has children clear the old children
            item.getGroupInfo().clearChildren();
            groupLayout.removeAllViews();
        }
        int adapterCount = getItemCount();
        // A null area leaves the group empty.
        if (area != null) {
            // For example, a maximum of 5 with 3 loaded entries shows 3 rows, and a maximum of 2
            // with 10 entries shows 2.
            int len = Math.min(adapterCount, area.getEntriesCount());     // Never go beyond the number of loaded entries
            List<?> entries = area.getEntries();
            // Loop through the entries up to the item count
            for (int pos = 0; pos < len; pos++) {
                // The child must be added before binding, because onBindViewHolder reads it back
                // from the children list by position.
                item.getGroupInfo().addChildren((ClickTarget) entries.get(pos));

                VerticalPagerAdapterViewHolder holder = onCreateViewHolder(groupLayout, pos);
                onBindViewHolder(holder, pos);
                // Rows are appended in feed order.
                groupLayout.addView(holder.itemView);

            }
        }
    }

}
