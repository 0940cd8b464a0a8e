/*
 * Parses timestamps in the pattern year-month-day 'T' hour:minute:second.millis 'Z', read as GMT,
 * and supplies matching formats.
 */
package com.m800.sdk.call.internal.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class IsoDateUtils {

    private IsoDateUtils() {
    }

    /**
     * Returns null for null, empty or unparseable input. Since allowFuture is false, a future
     * timestamp comes back as the current time.
     */
    public static Date parseIsoDate(String isoDateString) {
        Date result = null;
        try {
            if(!TextUtils.isEmpty(isoDateString)) {
                result = createFormat(false).parse(isoDateString);
            }
        } catch (ParseException e) {
            // Unparseable input yields null.
        }
        return result;
    }

    /**
     * Each call builds a new formatter, so callers never share one instance.
     */
    public static DateFormat createFormat(boolean allowFuture) {
        CappedDateFormat sdf = new CappedDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US, allowFuture);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
    }
}
