package com.melleria.and.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates the server writes as text, e.g. 2020-05-04T13:45:10.250Z. The trailing Z means
 * UTC, so the format reads them in UTC.
 */
public class DateHelper {

    private static DateHelper sInstance;

    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private DateHelper() {
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static DateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DateHelper();
        }
        return sInstance;
    }

    /**
     * A missing or unreadable date gives the epoch.
     */
    public Date getDate(String date) {
        if (date == null) {
            return new Date(0);
        }
        try {
            return mDateFormat.parse(date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * Milliseconds since the epoch, 0 for a missing or unreadable date.
     */
    public long getTimestamp(String date) {
        return getDate(date).getTime();
    }
}
