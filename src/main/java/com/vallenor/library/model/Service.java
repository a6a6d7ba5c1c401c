/*
 * Holds one church service time as four strings (day, start, end, title), stored exactly as given.
 * Nothing is parsed or checked, so any formatting is up to whoever displays it.
 */
package com.vallenor.library.model;

/**
 * One service time of the church, e.g. Sunday 10:00 - 11:30 "Morning".
 */
public class Service {

    private final String day;
    private final String start;
    private final String end;
    private final String title;

    public Service(String day, String start, String end, String title) {
        this.day = day;
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public String getDay() {
        return day;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }
}
