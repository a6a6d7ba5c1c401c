/*
 * Lists the podcasts of an area with pull to refresh, using PodCastAdapter for the rows. The
 * options menu has one toggle between date and alphabetical sorting: tapping it flips sortByDate,
 * has the activity rebuild the menu so that onPrepareOptionsMenu shows the other mode, and asks
 * the adapter to re-sort.
 */
package com.vallenor.library.features.podcasts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;
import com.vallenor.library.area.PodCastsArea;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.features.common.StylableAbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.PodCast;

public class PodCastsFragment extends StylableAbstractPullToRefreshListAreaFragment<PodCast, PodCastsArea, PodCastsFragment,
                                                                                    AreaItemHolder<PodCast, ? extends ViewBinding, PodCastAdapter, PodCastsFragment>> {

    private static final String TAG = PodCastsFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * The list starts out sorted by date.
     */
    private boolean sortByDate = true;

    @Override
    protected PodCastAdapter createListAdapter(Bundle args) {
        return new PodCastAdapter(this);
    }

    public static PodCastsFragment newInstance(Bundle args) {
        PodCastsFragment f = new PodCastsFragment();
        f.setArguments(args);
        // Enables the options menu so that onCreateOptionsMenu and onPrepareOptionsMenu are
        // called.
        f.setHasOptionsMenu(true);

        return f;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_podcasts, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_podcasts_sort) {
            sortByDate = !sortByDate;
            // Invalidating the menu triggers onPrepareOptionsMenu, which swaps the toggle's icon
            // and title.
            owner.invalidateOptionsMenu();
            ((PodCastAdapter) mAdapter).changeSorting(sortByDate);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_podcasts_sort);
        if (item != null) {
            // The item advertises the mode you would switch to: while sorted by date it shows the
            // alphabetical icon and title, and the reverse.
            if (sortByDate) {
                item.setIcon(R.drawable.ic_sort_by_alpha_black_24dp);
                item.setTitle(R.string.menu_sort_alpha);
            } else {
                item.setIcon(R.drawable.ic_sort_by_calendar_black_24dp);
                item.setTitle(R.string.menu_sort_date);
            }
            // The icon is tinted with the church's nav bar color filter, and it is assumed to be
            // present on the inflated item.
            item.getIcon().setColorFilter(getChurch().getNavBarComplementaryColorFilter());
        }
        super.onPrepareOptionsMenu(menu);
    }
}
