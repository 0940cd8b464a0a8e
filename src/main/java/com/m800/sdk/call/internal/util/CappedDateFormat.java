package com.m800.sdk.call.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CappedDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 3566724066912727541L;
    private final boolean allowFuture;

    /**
     * Constructs a SimpleDateFormat using the given pattern and the default date format symbols for the given locale.
     */
    public CappedDateFormat(final String pattern, final Locale locale, final boolean allowFuture) {
        super(pattern, locale);
        this.allowFuture = allowFuture;
    }

    /**
     * Parses the string; a date in the future is replaced by the current time unless future dates are allowed.
     */
    @Override
    public Date parse(final String string) throws ParseException {
        Date date = super.parse(string);
        // The time is read after parsing, so a future input is capped to "now" as of this call.
        Date currentDate = new Date();
        return (allowFuture || !date.after(currentDate)) ? date : currentDate;
    }
}
