/*
 * Turns feed date strings into Date objects by normalizing the text and then trying lists of
 * SimpleDateFormat patterns in order. Input that starts with four digits takes the ISO path, where
 * zoned patterns are tried before local ones. All other input is read as RFC-822, where the last
 * token decides whether the zone is a numeric offset, a known abbreviation, a Java zone ID, or
 * absent. parseWith does the actual parsing for every path.
 */
package com.mivorio.dev453956.app923090;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Parses feed dates: RFC-822 (with or without the day name, numeric or named zone), ISO
 * yyyy-MM-dd (optionally with a time) and a plain year. Dates without a zone are local time.
 */
public class DateParser {

    /** RFC-822 zone names as offsets. */
    private static final Map<String, String> ZONES = new HashMap<String, String>();
    static {
        ZONES.put("UT", "+0000");
        ZONES.put("UTC", "+0000");
        ZONES.put("GMT", "+0000");
        ZONES.put("Z", "+0000");
        ZONES.put("EST", "-0500");
        ZONES.put("EDT", "-0400");
        ZONES.put("CST", "-0600");
        ZONES.put("CDT", "-0500");
        ZONES.put("MST", "-0700");
        ZONES.put("MDT", "-0600");
        ZONES.put("PST", "-0800");
        ZONES.put("PDT", "-0700");
    }

    private static final String[] RFC822_ZONED = { "d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z" };
    private static final String[] RFC822_LOCAL = { "d MMM yy HH:mm:ss", "d MMM yy HH:mm", "d MMM yy" };
    private static final String[] ISO_ZONED = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ" };
    private static final String[] ISO_LOCAL = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "yyyy" };

    /** Returns the date, or null when the text matches none of the forms. */
    public static Date parse(String s) {
        if (s == null) return null;
        // Collapsing whitespace runs to one space lets the single-space patterns match text that
        // has tabs, newlines or double spaces.
        String text = s.trim().replaceAll("\\s+", " ");
        if (text.length() == 0) return null;

        // For example, "2003-06-10T04:00:00.123+02:00" becomes "2003-06-10T04:00:00+0200" and
        // matches the first ISO_ZONED pattern, while "2003" alone falls through to the "yyyy"
        // pattern.
        if (text.matches("\\d{4}(-.*)?")) {
            // ISO: drop fractional seconds, write the zone as +hhmm.
            String iso = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
                    .replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            Date date = parseWith(iso, ISO_ZONED, null);
            return (date != null) ? date : parseWith(iso, ISO_LOCAL, null);
        }

        // RFC-822: the day name is optional.
        String rfc = text.replaceFirst("^[A-Za-z]+, ?", "");
        int lastSpace = rfc.lastIndexOf(' ');
        // The token after the last space is the zone candidate; when there is no space, there is
        // no candidate.
        String zone = (lastSpace > 0) ? rfc.substring(lastSpace + 1) : "";
        if (zone.matches("[+-]\\d\\d:?\\d\\d")) {
            return parseWith(rfc.substring(0, lastSpace) + " " + zone.replace(":", ""), RFC822_ZONED, null);
        }
        if (zone.matches("[A-Za-z]+")) {
            String base = rfc.substring(0, lastSpace);
            // For example, "Tue, 10 Jun 2003 04:00:00 GMT" loses its day name, GMT maps to +0000,
            // and "10 Jun 2003 04:00:00 +0000" is parsed with RFC822_ZONED.
            String offset = ZONES.get(zone.toUpperCase(Locale.US));
            if (offset != null) {
                return parseWith(base + " " + offset, RFC822_ZONED, null);
            }
            TimeZone named = TimeZone.getTimeZone(zone);
            // TimeZone.getTimeZone returns GMT for IDs it does not know, so any other ID means the
            // name was recognized.
            if (!"GMT".equals(named.getID())) {
                return parseWith(base, RFC822_LOCAL, named);
            }
            // Unknown zone name (e.g. a military letter): read the rest as local time; a month
            // name at the end means there was no zone at all.
            Date date = parseWith(base, RFC822_LOCAL, null);
            return (date != null) ? date : parseWith(rfc, RFC822_LOCAL, null);
        }
        return parseWith(rfc, RFC822_LOCAL, null);
    }

    /** First pattern that consumes the whole text, or null. */
    private static Date parseWith(String text, String[] patterns, TimeZone zone) {
        for (String pattern : patterns) {
            // Each attempt builds a new formatter, so no SimpleDateFormat instance is shared
            // between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (zone != null) format.setTimeZone(zone);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // Requiring the position to be at the end rejects text with trailing leftovers, which
            // parse(text, position) would otherwise ignore.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
