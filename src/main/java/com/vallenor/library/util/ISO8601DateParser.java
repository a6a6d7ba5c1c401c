/*
 * Turns an ISO-8601 string into a java.util.Date by picking a java.time parser from the string's
 * shape: a ten-character date, a date-time with a zone or offset, or a local date-time read as
 * UTC. Any java.time parse failure is rethrown as a ParseException that chains the original error.
 */
package com.vallenor.library.util;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Parses the ISO-8601 dates of the church and feed documents: "2025-06-01T09:00:00Z",
 * "2025-06-01T09:00:00.123+02:00", "2025-06-01T09:00:00+0200", a date-time without zone (taken
 * as UTC) or a plain date "2025-06-01" (midnight UTC).
 */
public final class ISO8601DateParser {

    private ISO8601DateParser() {
    }

    public static Date parse(String input) throws ParseException {
        if (input == null) {
            throw new ParseException("null date", 0);
        }
        String s = input.trim();
        if (s.isEmpty()) {
            throw new ParseException("empty date", 0);
        }
        try {
            // Only a bare date such as "2025-06-01" has exactly ten characters; it becomes
            // midnight UTC.
            if (s.length() == 10) {
                return Date.from(LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant());
            }
            // "+0200" style offsets are turned into "+02:00".
            if (s.length() > 5) {
                char sign = s.charAt(s.length() - 5);
                // For "2025-06-01T09:00:00+0200", the fifth character from the end is '+' and the
                // third is '0', so the string becomes "...+02:00".
                if ((sign == '+' || sign == '-') && s.charAt(s.length() - 3) != ':' && s.indexOf('T') > 0
                        && s.lastIndexOf(sign) > s.indexOf('T')) {
                    s = s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
                }
            }
            char last = s.charAt(s.length() - 1);
            boolean hasZone = last == 'Z' || last == 'z' || hasOffset(s);
            if (hasZone) {
                return Date.from(OffsetDateTime.parse(s.replace('z', 'Z'), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
            }
            return Date.from(LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            ParseException pe = new ParseException("Invalid ISO-8601 date: " + input, e.getErrorIndex());
            pe.initCause(e);
            throw pe;
        }
    }

    private static boolean hasOffset(String s) {
        int t = s.indexOf('T');
        if (t < 0) {
            return false;
        }
        // The search starts at the 'T' so the date's own hyphens don't count:
        // "2025-06-01T09:00:00" has no offset, while "...T09:00:00-05:00" does.
        int plus = s.indexOf('+', t);
        int minus = s.indexOf('-', t);
        return plus > 0 || minus > 0;
    }
}
