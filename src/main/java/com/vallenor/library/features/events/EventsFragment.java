package com.vallenor.library.features.events;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.EventDetailMapActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.area.EventsArea;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.model.Event;

/**
 * Pull-to-refresh list of the church's events, 20 more at a time as the list is scrolled
 * (EventsArea supports load more). A tap on an event offers to add it to the calendar and, when
 * it has a place, to show it on the map.
 */
public class EventsFragment extends AbstractPullToRefreshListAreaFragment<Event, EventsArea, EventsFragment, AreaItemHolder<Event, ? extends ViewBinding, EventsAdapter, EventsFragment>> {

    @Override
    protected EventsAdapter createAdapter(Bundle savedInstanceState) {
        return new EventsAdapter(this);
    }

    /**
     * The area is known once its first load completes (not yet when the view is made): the list's
     * paging is wired then, once per view.
     */
    @Override
    public void onItemsLoadComplete(boolean success, int itemsCount) {
        if (mEndlessRecyclerViewScrollListener == null && getArea() != null && mSwipeLayout != null) {
            setSwipeLayoutRefreshListener();
        }
        super.onItemsLoadComplete(success, itemsCount);
    }

    @Override
    public void onDestroyView() {
        mEndlessRecyclerViewScrollListener = null;
        super.onDestroyView();
    }

    @Override
    public void selectEntry(Event event) {
        if (!isLiveFragment() || event == null) {
            return;
        }
        final boolean hasPlace = event.getLatLng() != null;
        CharSequence[] actions = hasPlace
                ? new CharSequence[]{getString(R.string.event_add_to_calendar), getString(R.string.event_show_on_map)}
                : new CharSequence[]{getString(R.string.event_add_to_calendar)};
        new AlertDialog.Builder(requireActivity())
                .setTitle(event.getTitle())
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) {
                        ((ChurchActivity) requireActivity()).addEventToCalendar(event);
                    } else {
                        showOnMap(event);
                    }
                })
                .show();
    }

    private void showOnMap(Event event) {
        Intent intent = new Intent(requireContext(), EventDetailMapActivity.class);
        intent.putExtra(LibApplication.XTRA_CHURCH_ID, event.getChurch().getId());
        intent.putExtra(LibApplication.XTRA_AREA_ID, event.getAreaId());
        intent.putExtra(LibApplication.XTRA_ENTRY_ID, event.getId());
        startActivity(intent);
    }

    public static EventsFragment newInstance(Bundle args) {
        EventsFragment fragment = new EventsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
