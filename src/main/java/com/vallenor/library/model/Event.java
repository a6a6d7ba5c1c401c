/*
 * Holds one events-feed entry on top of what RecentEntry carries: start and end dates, display
 * text, flags, a registration link and a location given as latitude and longitude strings plus an
 * address. Its setters store values with no checks, so whatever fills them decides whether they
 * agree; getLatLng builds a map position from the two coordinate strings only when asked.
 */
package com.vallenor.library.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * An entry of an events feed: the fields of its c:event element.
 */
public class Event extends RecentEntry {

    private Date start;
    private Date end;
    private String displayDate;
    /**
     * allDay and multiDay are independent flags kept as given; nothing here derives them from
     * start and end.
     */
    private boolean allDay;
    private boolean multiDay;
    private boolean homeLocation;
    private String registrationUrl;
    /**
     * Coordinates stay as strings here; Church.toLatLng interprets them when getLatLng is called.
     */
    private String latitude;
    private String longitude;
    private String address;

    /**
     * church may be null and is passed unchanged to RecentEntry.
     */
    public Event(@Nullable Church church) {
        super(church);
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * The short display text of the feed (e.g. "Sun 10am").
     */
    public String getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isMultiDay() {
        return multiDay;
    }

    public void setMultiDay(boolean multiDay) {
        this.multiDay = multiDay;
    }

    /**
     * True when the event takes place at the church itself.
     */
    public boolean isHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(boolean homeLocation) {
        this.homeLocation = homeLocation;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The position of the event, or null when it has no valid coordinates.
     */
    @Nullable
    public LatLng getLatLng() {
        // Worked out on each call from the current strings, so later setLatitude or setLongitude
        // calls take effect.
        return Church.toLatLng(latitude, longitude);
    }
}
