/*
 * Creates the row holders of the event list, picking the row layout from the area: with thumbnails
 * an EventImageHolder over the image row, otherwise an EventDetailHolder over the date row.
 * Binding and item handling come from AbstractAreaItemsAdapter, and the fragment is handed to each
 * holder.
 */
package com.vallenor.library.features.events;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.area.EventsArea;
import com.vallenor.library.databinding.ListitemEventDateBinding;
import com.vallenor.library.databinding.ListitemEventImageBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.model.Event;

/**
 * Event list adapter: image rows when the area shows thumbnails, date rows otherwise.
 */
public class EventsAdapter extends AbstractAreaItemsAdapter<Event, EventsArea, AreaItemHolder<Event, ? extends ViewBinding, EventsAdapter, EventsFragment>, EventsFragment> {

    public EventsAdapter(EventsFragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public AreaItemHolder<Event, ? extends ViewBinding, EventsAdapter, EventsFragment> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The area is asked on every holder creation and viewType is not used, so the list gets
        // whichever layout the area's thumbnail setting gives at that moment.
        if (getArea().isShowThumbnails()) {
            return new EventImageHolder(ListitemEventImageBinding.inflate(inflater, parent, false), fragment);
        }
        return new EventDetailHolder(ListitemEventDateBinding.inflate(inflater, parent, false), fragment);
    }
}
