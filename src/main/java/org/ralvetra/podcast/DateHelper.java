/*
 * Tries each pattern in FORMATS, in order, with a fresh strict US-locale parser, and returns the
 * first result that consumes the whole trimmed text.
 */
package org.ralvetra.podcast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date forms found in feeds: RFC 822 pubDates, with or without the day name and
 * seconds, and ISO 8601.
 */
public final class DateHelper {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd",
    };

    /**
     * @return the date, or null when no form matches the whole string
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // Locale.US lets English day and month names parse on devices set to other languages;
            // a new parser per pattern keeps no state shared between calls.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            // Trailing text fails the match: for "2015-01-05 extra", the "yyyy-MM-dd" pattern
            // stops at index 10 of 16, so null is returned.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
