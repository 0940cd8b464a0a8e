/*
 * Parses dates with a SimpleDateFormat pattern and, unless the flag says otherwise, replaces a
 * parsed date that lies in the future with the current time.
 */
package com.elvavo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ElvavoDateFormat extends SimpleDateFormat {
	private static final long serialVersionUID = 3566724066912727541L;

	private final boolean mReturnTimeAfterCurrectTime;

	public ElvavoDateFormat(String pattern, Locale locale, boolean returnTimeAfterCurrectTime) {
		super(pattern, locale);
		mReturnTimeAfterCurrectTime = returnTimeAfterCurrectTime;
	}

	@Override
	public Date parse(String string) throws ParseException {
		Date parseDate = super.parse(string);
		Date now = new Date();
		if (mReturnTimeAfterCurrectTime) {
			return parseDate;
		} else if (parseDate.after(now)) { // avoid returning a future time
			return now;
		} else {
			return parseDate;
		}
	}
}
