package com.vallenor.library.area;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vallenor.library.features.events.EventsFragment;
import com.vallenor.library.features.events.EventsRepository;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Event;
import com.vallenor.library.repository.FeedRepository;
import com.vallenor.library.util.DateUtils;

/**
 * The church's events: an Atom feed with a {@code c:event} element per entry (EventsRepository),
 * loaded 20 at a time, listed by EventsFragment.
 */
public class EventsArea extends AbstractBasicFeedArea<Event> implements AbstractArea.SupportsLoadMore,
        AbstractArea.FragmentProviderArea<EventsFragment> {

    public static final String AREA_TYPE = "event";

    public EventsArea(@NonNull Church church, @NonNull String id) {
        super(church, AREA_TYPE, id, "");
    }

    /**
     * EventsRepository is one shared object. The cast is unchecked because of type erasure; its
     * item type is Event.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @Override
    public FeedRepository<AbstractBasicFeedArea<Event>, Event> getRepository() {
        return (FeedRepository) EventsRepository.INSTANCE;
    }

    @Override
    public EventsFragment getFragment() {
        return EventsFragment.newInstance(getArguments());
    }

    /**
     * When the event starts: the date alone for all-day events (a date range when they last
     * several days), otherwise the weekday, date and time of the start.
     */
    @NonNull
    public static CharSequence formatEventStartDate(@NonNull Context context, @NonNull Event event) {
        if (event.isAllDay()) {
            if (event.isMultiDay() && event.getEnd() != null && event.getStart() != null) {
                return android.text.format.DateUtils.formatDateRange(context, event.getStart().getTime(),
                        event.getEnd().getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE
                                | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
            }
            return DateUtils.formatMediumDate(context, event.getStart());
        }
        return DateUtils.formatEventStartMediumDateTime(context, event.getStart());
    }
}
